/* Stand-in for the host's security-managed computer query provider (the host server is not available).
 * Restricts a query to security-managed computers (SecurityManagedResource, with their Resource row) of the given platforms
 * (Computer.OS_PLATFORM). The query is changed in place (some callers ignore the returned query) and returned.
 * Both restrictions are inner joins on the query's computer table, so criteria set afterwards cannot drop them;
 * Computer is joined under its own name, so callers can select its columns afterwards. When the query already
 * holds Computer, the platform condition is ANDed to its criteria instead. */
package com.me.smp.common.dataprovider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityComputerQueryProvider {

    private static final Logger LOGGER = Logger.getLogger(SecurityComputerQueryProvider.class.getName());

    public static SelectQuery getSecurityManagedComputerQuery(SelectQuery query, Integer[] platforms) {
        if (query == null) {
            return null;
        }
        String[] anchor = RBCAQueryProvider.findTable(query, RBCAQueryProvider.COMPUTER_TABLES);
        if (anchor == null) {
            LOGGER.log(Level.WARNING, "No computer table to restrict in the query on {0}", query.getTableList());
            return query;
        }
        Column anchorColumn = Column.getColumn(anchor[0], anchor[1]);
        boolean withPlatforms = platforms != null && platforms.length > 0;
        if (!RBCAQueryProvider.hasTable(query, "SecurityManagedResource")) {
            Criteria on = new Criteria(Column.getColumn("SecurityManagedResource", "RESOURCE_ID"), anchorColumn, QueryConstants.EQUAL);
            query.addJoin(new Join(anchor[0], "SecurityManagedResource", on, Join.INNER_JOIN));
        }
        if (!RBCAQueryProvider.hasTable(query, "Resource")) {
            Criteria on = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), anchorColumn, QueryConstants.EQUAL);
            query.addJoin(new Join(anchor[0], "Resource", on, Join.INNER_JOIN));
        }
        if (!RBCAQueryProvider.hasTable(query, "Computer")) {
            Criteria on = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), anchorColumn, QueryConstants.EQUAL);
            if (withPlatforms) {
                on = on.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platforms, QueryConstants.IN));
            }
            query.addJoin(new Join(anchor[0], "Computer", on, Join.INNER_JOIN));
        } else if (withPlatforms) {
            Criteria platform = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platforms, QueryConstants.IN);
            query.setCriteria(query.getCriteria() != null ? query.getCriteria().and(platform) : platform);
        }
        return query;
    }
}
