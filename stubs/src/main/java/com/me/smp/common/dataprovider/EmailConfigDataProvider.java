/* Stand-in for the host's e-mail configuration data provider (the host server is not available). The mail
 * settings are rows of the host table ConfiguredEmail (EMAIL_IDS comma separated, MAIL_SUBJECT,
 * MAIL_TEMPLATE); when the table has the columns EMAIL_TYPE and CUSTOMER_ID the rows are matched on them,
 * otherwise every row matches. */
package com.me.smp.common.dataprovider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.smp.common.util.SMPJdbcUtil;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EmailConfigDataProvider {

    private static final Logger LOGGER = Logger.getLogger(EmailConfigDataProvider.class.getName());

    /** The configured addresses of this mail type (comma separated), or "" when none are configured. */
    public String getAgentRequestMailIds(int mailType, Long customerId) {
        try {
            Row row = getAgentRequestMailDO(mailType, customerId).getFirstRow("ConfiguredEmail");
            Object ids = row != null ? row.get("EMAIL_IDS") : null;
            return ids != null ? ids.toString().trim() : "";
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the mail addresses of type " + mailType, e);
            return "";
        }
    }

    /** The ConfiguredEmail rows of this mail type and customer (first one first); empty when none. */
    public DataObject getAgentRequestMailDO(int mailType, Long customerId) {
        try {
            List<Object> columns = Arrays.asList(SMPJdbcUtil.queryWithHeader("SELECT * FROM ConfiguredEmail WHERE 1 = 0").get(0));
            SelectQuery query = new SelectQueryImpl(Table.getTable("ConfiguredEmail"));
            query.addSelectColumn(Column.getColumn("ConfiguredEmail", "*"));
            Criteria criteria = null;
            if (columns.contains("EMAIL_TYPE")) {
                criteria = new Criteria(Column.getColumn("ConfiguredEmail", "EMAIL_TYPE"), Integer.valueOf(mailType), QueryConstants.EQUAL);
            }
            if (customerId != null && columns.contains("CUSTOMER_ID")) {
                Criteria c = new Criteria(Column.getColumn("ConfiguredEmail", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                criteria = criteria == null ? c : criteria.and(c);
            }
            query.setCriteria(criteria);
            return DataAccess.get(query);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the mail settings of type " + mailType, e);
            return new WritableDataObject();
        }
    }
}
