/* Stand-in for the host's add-on lifecycle interface that a module's add-on handler implements (the host server is not available). */
package com.me.devicemanagement.framework.addons;

import java.util.Set;

import org.json.JSONObject;

public interface AddOnsApplicationHandler {
    boolean addOnStatusUpdated(int status, JSONObject jsonObject);

    boolean addOnPreHandlingForCustomer(int status, JSONObject jsonObject);

    boolean addOnPostHandlingForCustomer(int status, JSONObject jsonObject);

    void addOnPreHandlingForSetup(JSONObject jsonObject);

    void addOnPostHandlingForSetup(JSONObject jsonObject);

    void addOnPreHandlingRevert(int status, JSONObject jsonObject);

    void addOnPostHandlingRevert(int status, JSONObject jsonObject);

    boolean dependentAddOnPreHandling(int agentStatus, JSONObject jsonObject);

    boolean dependentAddOnPostHandling(int agentStatus, JSONObject jsonObject);

    void addOrModifyAddonsForBulkResources(JSONObject jsonObject);

    boolean isResourceApplicableForAddon(Long resourceId);

    boolean isGroupApplicableForAddon(Long groupId);

    void addAddonForResource(Long resourceId);

    void removeAddonForResource(Long resourceId);

    int getLicensedResourceCountForAddon();

    void addOnResourceLimitExceedHandling();

    String getAddonApplicationName();

    String[] getListOfApplicationRolesToBeHandled();

    void generateAddonMetaFile();

    void rolesUpdated();

    Set<Long> getViewIdListToBeHandled();
}
