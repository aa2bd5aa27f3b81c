/*
 * On installations that are neither MSP nor SAS, fills a missing CUSTOMER_ID in the
 * "ACPFileHashDetails" row of incoming configuration data with the installation's customer ID,
 * then persists the data object. Multi-tenant setups and empty data objects are left untouched.
 * Any failure is logged and rethrown as ConfigurationPopulationException. The update callback only
 * logs.
 */
package com.me.smp.applicationcontrol.core.service.populator;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.ConfigurationPopulationException;
import com.adventnet.persistence.xml.ConfigurationPopulator;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MacCustomerIDPrePopulator implements ConfigurationPopulator
{
    private static final Logger LOGGER = Logger.getLogger("AppCtrlLogger");
    @Override
    public void populate(final DataObject dataObject) throws ConfigurationPopulationException {
        try {
            final boolean isMSPOrSAS = CustomerInfoUtil.getInstance().isMSPorSAS();
            LOGGER.log(Level.INFO,"MacCustomerIDPrePopulator :: populate invoked {0} for mspOrSas {1}",new Object[]{dataObject, isMSPOrSAS});
            // The customer ID is filled only in single-tenant mode and only when there is data to
            // process.
            if(!isMSPOrSAS && !dataObject.isEmpty()){
                final Row row = dataObject.getRow("ACPFileHashDetails");
                final Long customerID=CustomerInfoUtil.getInstance().getCustomerId();
                LOGGER.log(Level.INFO,"MacCustomerIDPrePopulator :: DB cxID {0}",new Object[]{customerID});
                // Only the one row returned by getRow is checked. DataAccess.update runs whenever
                // that row exists, even if its CUSTOMER_ID was already set.
                if (row != null) {
                    final Object customerIDColumn = row.get("CUSTOMER_ID");
                    LOGGER.log(Level.INFO,"MacCustomerIDPrePopulator :: prepopulated cxID {0}",new Object[]{customerIDColumn});
                    if (customerIDColumn == null) {
                        // The row is changed inside the data object first, so the persist call
                        // below writes the filled customer ID.
                        row.set("CUSTOMER_ID", customerID);
                        dataObject.updateRow(row);
                    }
                    DataAccess.update(dataObject);
                    LOGGER.log(Level.INFO,"MacCustomerIDPrePopulator :: Updated Prepopulated data{0}",new Object[]{dataObject});
                }
            }
        }
        catch (final Exception e){
            LOGGER.log(Level.SEVERE,"MacCustomerIDPrePopulator :: exception",e);
            throw new ConfigurationPopulationException(e);
        }
    }

    @Override
    public void update(final DataObject dataObject) throws ConfigurationPopulationException {
        LOGGER.log(Level.INFO,"MacCustomerIDPrePopulator :: update invoked {0}",new Object[]{dataObject});
    }
}
