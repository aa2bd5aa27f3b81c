/* Stand-in for the host's SMP policy data provider interface: the policy, collection and custom-group
 * association layer (the host server is not available). Implemented by SMPPolicyDataProvider. */
package com.me.smp.common.collections;

import com.me.dc.common.api.utils.DCAPIException;

import java.util.HashMap;
import java.util.List;

public interface ISMPPolicyDataProvider {

    /** The collection that deploys a policy of this type to the custom group, or -1 when there is none. */
    Long getCollectionIDAssociatedToGroup(Long customGroupId, Long customerId, String policyType);

    /** The policies of this type (and customer) deployed to the custom group, lowest id first. */
    List<Long> getPolicyIDAssociatedToGroup(Long customGroupId, String policyType, Long customerId);

    /** The custom groups a policy of this type is deployed to. */
    List<Long> getCustomGroupIDAssociatedToPolicy(Long policyId, String policyType) throws DCAPIException;

    Long getCustomerIDFromCollection(Long collectionId);

    /** The target resources (custom groups) of a collection. */
    List<Long> getResourceIDsAssociatedToCollection(Long collectionId);

    /** Domain name to the given resources found in it, added to (and returned in) the given map. */
    HashMap<String, List<Long>> getDomainNameResourceMap(Long customerId, List<Long> resourceIds, HashMap<String, List<Long>> domainResourceMap);

    /** configID, applyType, targetType and platFormID of a collection, or null for an unknown collection. */
    HashMap<String, Object> getCollectionMetaData(Long collectionId);

    void deleteConfigIDToPolicyMapping(Long collectionId);

    /** Custom group id to its category, for the groups a policy is deployed to. */
    HashMap<Long, Integer> getCustomGroupDetailsAssociatedToPolicy(Long policyId, String policyType, Long customerId);

    /** Collection id to whether it deploys only the given policies (always false when the flag is false). */
    HashMap<Long, Boolean> getCollectionAssociatedToPolicy(List<Long> policyIds, boolean markExclusiveCollections, Long customerId);
}
