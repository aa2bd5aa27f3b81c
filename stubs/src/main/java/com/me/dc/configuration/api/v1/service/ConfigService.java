/* Stand-in for the host's configuration read service (the host server is not available).
 * getCollectionDetails rebuilds a collection's single-configuration text from the host's
 * collection rows (Collection, CfgDataToCollection, ConfigData, Configuration, CFGDataToPolicy,
 * Policy, FilterToCollection, FilterToCustomGroupRel), in the shape ConfigDeployService takes. */
package com.me.dc.configuration.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.uac.api.v1.model.DCUser;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class ConfigService {

    private static final Logger LOGGER = Logger.getLogger(ConfigService.class.getName());

    /**
     * The stored configuration of a collection: label, configType, platform (id), configCategory,
     * collectionType, configDetails [{configName, details [{policyID}]}], targetData {cgList},
     * targetType (from the parameters, default 2) and collectionId. The map is mutable.
     */
    public Map getCollectionDetails(Long collectionId, Hashtable<String, Object> params, DCUser dcUser) throws DCAPIException {
        Connection connection = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            Map<String, Object> collection = ConfigDeployService.selectRow(connection, "Collection", "COLLECTION_ID", collectionId);
            if (collection == null) {
                throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.INVALID_DATA, "Collection " + collectionId + " does not exist");
            }

            List<Map> configDetails = new ArrayList<>();
            List<Long> policyIds = new ArrayList<>();
            for (Long configDataId : ConfigDeployService.selectLongs(connection, "CfgDataToCollection", "CONFIG_DATA_ID", "COLLECTION_ID", collectionId)) {
                Map<String, Object> configData = ConfigDeployService.selectRow(connection, "ConfigData", "CONFIG_DATA_ID", configDataId);
                Integer configId = configData != null && configData.get("CONFIG_ID") != null ? ((Number) configData.get("CONFIG_ID")).intValue() : null;
                String configName = null;
                if (configId != null) {
                    Map<String, Object> configuration = ConfigDeployService.selectRow(connection, "Configuration", "CONFIG_ID", configId);
                    configName = configuration != null && configuration.get("CONFIG_NAME") != null
                            ? configuration.get("CONFIG_NAME").toString() : SingleConfigUtil.getInstance().getConfigName(configId);
                }
                List<Map> details = new ArrayList<>();
                for (Long policyId : ConfigDeployService.selectLongs(connection, "CFGDataToPolicy", "POLICY_ID", "CONFIG_DATA_ID", configDataId)) {
                    Map<String, Object> detail = new LinkedHashMap<>();
                    detail.put("policyID", policyId);
                    details.add(detail);
                    policyIds.add(policyId);
                }
                Map<String, Object> configDetail = new LinkedHashMap<>();
                configDetail.put("configName", configName);
                configDetail.put("details", details);
                configDetails.add(configDetail);
            }

            List<Long> cgIds = new ArrayList<>();
            for (Long filterId : ConfigDeployService.selectLongs(connection, "FilterToCollection", "FILTER_ID", "COLLECTION_ID", collectionId)) {
                for (Long cgId : ConfigDeployService.selectLongs(connection, "FilterToCustomGroupRel", "GROUP_RESOURCE_ID", "FILTER_ID", filterId)) {
                    if (!cgIds.contains(cgId)) {
                        cgIds.add(cgId);
                    }
                }
            }

            Object platform = collection.get("PLATFORM_ID");
            if (platform == null && !policyIds.isEmpty()) {
                Map<String, Object> policy = ConfigDeployService.selectRow(connection, "Policy", "POLICY_ID", policyIds.get(0));
                platform = policy != null ? policy.get("PLATFORM_ID") : null;
            }

            Map text = new HashMap();
            text.put("collectionId", collectionId);
            text.put("label", collection.get("COLLECTION_NAME") != null ? collection.get("COLLECTION_NAME").toString() : "Collection_" + collectionId);
            text.put("configType", configType(collection));
            text.put("platform", platform != null ? Integer.valueOf(((Number) platform).intValue()) : Integer.valueOf(1));
            text.put("configCategory", collection.get("CONFIG_CATEGORY") != null ? collection.get("CONFIG_CATEGORY") : 1);
            text.put("collectionType", collection.get("COLLECTION_TYPE") != null ? collection.get("COLLECTION_TYPE") : 1);
            text.put("configDetails", configDetails);
            Map<String, Object> targetData = new LinkedHashMap<>();
            targetData.put("cgList", cgIds);
            text.put("targetData", targetData);
            Object targetType = params != null ? params.get("targetType") : null;
            text.put("targetType", targetType != null ? targetType : 2);
            if (params != null && params.get("mimeVersion") != null) {
                text.put("mimeVersion", params.get("mimeVersion"));
            }
            return text;
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Could not read collection " + collectionId, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to read the collection: " + ex.getMessage());
        } finally {
            ConfigDeployService.close(connection);
        }
    }

    /** The stored config type; from the target type (1 computer, 2 user) when only that is stored. */
    private static String configType(Map<String, Object> collection) {
        Object configType = collection.get("CONFIG_TYPE");
        if (configType instanceof String && !((String) configType).isEmpty()) {
            return (String) configType;
        }
        Object targetType = collection.get("TARGET_TYPE");
        if (targetType instanceof Number && ((Number) targetType).intValue() == 2) {
            return "User";
        }
        return "Computer";
    }
}
