/* Stand-in for the host's interface of entry points it calls in the application-control module (the host server is not available). */
package com.me.dc.server.factory.smp;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public interface AppCtrlAPIFactory {

    Boolean deleteAppCtrlPolicy(List<Long> policyIDs, Long customerID, String policyType);

    void generateACMetaData(Long customerID, Long collectionID, int osType, HashMap<String, List<Long>> domainResourceMap, Integer targetType, Integer applyType, Integer platFormID, Integer configId, int targetResourceType);

    void changeAppCtrlSchedulerState(boolean status);

    void modifyAgentSettings(String mode);

    Properties getServerInfo();
}
