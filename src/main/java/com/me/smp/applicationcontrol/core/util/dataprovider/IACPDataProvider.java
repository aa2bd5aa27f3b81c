/*
 * Declares the lookups that find which platforms a collection's or policy's application groups
 * target, returning either a platform code or raw query results.
 */
package com.me.smp.applicationcontrol.core.util.dataprovider;

import com.adventnet.persistence.DataObject;

public interface IACPDataProvider {
    int osPlatformCollectionContains(final Long collectionID, final boolean isCollnId, final Long customerID);

    DataObject getAppGrpPlatformData(final Long collectionID, final String policyType, final Long customerID);

    DataObject getAppGrpPlatformDataFromPolicy(final Long policyID, final String policyType, final Long customerID);
}
