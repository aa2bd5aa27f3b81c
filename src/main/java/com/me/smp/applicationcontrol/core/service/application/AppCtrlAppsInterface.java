/*
 * Operations each kind of application implements, so callers can delete pending requests and build
 * request queries without knowing the kind: by policy, by custom group and application ids, and as
 * grouped per-view counts.
 */
package com.me.smp.applicationcontrol.core.service.application;

import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;

public interface AppCtrlAppsInterface {

    public void deleteRequestedApps(Long policyID, Long customerID);

    public SelectQuery getReqAppsQueryForCG(Integer appRuleType, Long appID, Long cgID, Long customerID, Integer requestType, Integer isVerified);

    public DerivedTable getDerivedResListForRequestedApp(Long customGroupId, Long customerId, Integer requestType, String viewName);

    public boolean deleteRequestedApps(Integer appRuleType,List appIDs, Long cgID, Long customerID, Integer requestType, Integer isVerified);

}
