/* Stand-in for the persistence library's relational API: JDBC connections to the embedded H2 database and select queries run into a DataSet (the host's persistence library is not available). */
package com.adventnet.db.api;

import com.adventnet.db.internal.Database;
import com.adventnet.db.internal.SqlBuilder;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalAPI {

    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private RelationalAPI() {
    }

    /** The single instance; the first call boots the database. */
    public static RelationalAPI getInstance() {
        Database.boot();
        return INSTANCE;
    }

    /** A new JDBC connection (auto-commit on); the caller closes it. */
    public Connection getConnection() throws SQLException {
        return Database.getConnection();
    }

    /** Runs the query on the given connection; the DataSet must be closed, the connection stays open. */
    public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
        SqlBuilder.SelectPlan plan;
        try {
            plan = SqlBuilder.select(query);
        } catch (RuntimeException e) {
            throw new SQLException("Cannot build the query: " + e.getMessage(), e);
        }
        LOGGER.log(Level.FINE, "executeQuery: {0}", plan);
        PreparedStatement ps = connection.prepareStatement(plan.getText());
        try {
            SqlBuilder.bind(ps, plan.getParams());
            return new DataSet(ps.executeQuery(), ps, plan.items);
        } catch (SQLException e) {
            ps.close();
            throw new SQLException(e.getMessage() + " [" + plan.getText() + "]", e.getSQLState(), e);
        }
    }

    /** The SQL text of the query (with ? for each value). */
    public String getSelectSQL(SelectQuery query) {
        return SqlBuilder.select(query).getText();
    }
}
