/*
 * Answers whether a customer's discovery-and-remediation policy is automatic by reading a
 * per-customer Boolean from the organization cache. On a miss it derives the answer from the
 * stored policy data and caches it. The lookup calls the static setter to write that same key
 * after a miss.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.smp.applicationcontrol.api.v1.model.DiscoveryAndRemediationBean;
import com.me.smp.applicationcontrol.api.v1.service.DiscoveryAndRemediationService;
import com.me.smp.applicationcontrol.core.service.listenerimpl.AppCtrlUserListenerImpl;

import java.util.logging.Logger;

public class DiscoveryAndRemediationPolicyCacheUtil {
    private Logger logger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = AppCtrlUserListenerImpl.class.getName();

    public Boolean isAutomaticDiscoveryAndRemediationPolicyDeployed(Long customerId)
            throws Exception {
        Boolean autoPolicyEnabled = false;
        final String sourceMethod = "isAutomaticDiscoveryAndRemediationPolicyDeployed";
        try {
            // A null cache value means a miss; the key is the fixed prefix plus the customer ID,
            // so customer 42 uses automaticDREnabledCache_42.
            autoPolicyEnabled = (Boolean) CacheAccess.getBooleanImpl().OrgCache
                    .key("automaticDREnabledCache_".concat(customerId.toString()))
                    .get();
            if (autoPolicyEnabled != null) {
                return autoPolicyEnabled;
            }
            DiscoveryAndRemediationBean disAndRemediationBean = new DiscoveryAndRemediationService().getDiscoveryAndRemediationData(customerId);
            Integer discoveryPolicyType = disAndRemediationBean.getType();
            // Type 1 counts as automatic, and any other value or a missing type yields false; that
            // false is cached too, so later calls skip the service.
            if (discoveryPolicyType != null) {
                autoPolicyEnabled = discoveryPolicyType.intValue() == 1;

            } else {
                autoPolicyEnabled = false;
            }
            addOrUpdateDiscoveryAndRemediationCache(autoPolicyEnabled, customerId);
        } catch (Exception e) {
            SyMLogger.info(logger, sourceClass, sourceMethod, "Error while fetching DiscoveryAndRemediation type", e);
        }

        return autoPolicyEnabled;
    }

    public static void addOrUpdateDiscoveryAndRemediationCache(Boolean isAutomaticPolicyEnabled, Long customerId) {
        CacheAccess.getBooleanImpl().OrgCache
                .key("automaticDREnabledCache_".concat(customerId.toString()))
                .set(isAutomaticPolicyEnabled);
    }
}
