/*
 * Saves, reads, links and deletes application-control policy settings templates. The save uses
 * getPolicySettingsDO to find the template already tied to a policy, then inserts a new template
 * row or rewrites the first one found. It returns the TEMPLATE_ID read back after the update.
 * mapPolicyToSetting separately stores the policy-to-template link and needs such an ID.
 * getPolicySettingsDO builds one joined query from the policy to its customer relation, settings
 * link, template, blocked-message settings and optional common settings. Every method logs
 * exceptions and carries on, and the save signals failure only by returning -1.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PolicySettingsDBUtil {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = PolicySettingsDBUtil.class.getName();

    public Long addUpdateAppCtrlPolicySettingsTemplateData(final Map<String, Object> policySettingProperties, final Long policyID) {
        final String sourceMethod = "addUpdateAppCtrlPolicySettingsTemplateData";
        Long templateID = -1L;
        try {
            // The lookup passes no template ID, so it filters by policy and customer only; with a
            // null or negative policyID it filters by customer alone.
            DataObject dataObject = getPolicySettingsDO(policyID, null, (Long) policySettingProperties.get("customerID"));
            // A new row gets no TEMPLATE_ID here; the value is read back from the object the
            // update returns.
            if (dataObject.isEmpty()) {
                final Row policySettingTemplateRow = new Row("AppCtrlPolicySettingsTemplate");
                policySettingTemplateRow.set("TEMPLATE_NAME", policySettingProperties.get("templateName"));
                policySettingTemplateRow.set("TEMPLATE_DESCRIPTION", policySettingProperties.get("templateDescription"));
                policySettingTemplateRow.set("CUSTOMER_ID", policySettingProperties.get("customerID"));
                policySettingTemplateRow.set("CREATED_BY", policySettingProperties.get("createdBy"));
                policySettingTemplateRow.set("MODIFIED_BY", policySettingProperties.get("modifiedBy"));
                policySettingTemplateRow.set("CREATION_TIME", policySettingProperties.get("policySettingCreatedTime"));
                policySettingTemplateRow.set("MODIFIED_TIME", policySettingProperties.get("policySettingModifiedTime"));

                dataObject.addRow(policySettingTemplateRow);

            } else {
                // The fetched object also holds rows of the link, blocked-message and common
                // settings tables, which are passed back unchanged; if several templates matched,
                // only the first is rewritten.
                Row policySettingTemplateRow = dataObject.getFirstRow("AppCtrlPolicySettingsTemplate");

                policySettingTemplateRow.set("TEMPLATE_ID", policySettingTemplateRow.get("TEMPLATE_ID"));
                policySettingTemplateRow.set("TEMPLATE_NAME", policySettingProperties.get("templateName"));
                policySettingTemplateRow.set("TEMPLATE_DESCRIPTION", policySettingProperties.get("templateDescription"));
                policySettingTemplateRow.set("CUSTOMER_ID", policySettingProperties.get("customerID"));
                policySettingTemplateRow.set("CREATED_BY", policySettingProperties.get("createdBy"));
                policySettingTemplateRow.set("MODIFIED_BY", policySettingProperties.get("modifiedBy"));
                // Creator and creation time are overwritten from the map as well, so a caller
                // updating a template must supply the original values; a missing key sets the
                // column to null.
                policySettingTemplateRow.set("CREATION_TIME", policySettingProperties.get("policySettingCreatedTime"));
                policySettingTemplateRow.set("MODIFIED_TIME", policySettingProperties.get("policySettingModifiedTime"));

                dataObject.updateRow(policySettingTemplateRow);
            }
            // One update call stores both a newly added row and a changed row, and its returned
            // object is the one TEMPLATE_ID is read from.
            dataObject = SyMUtil.getPersistence().update(dataObject);
            templateID = (Long) dataObject.getRow("AppCtrlPolicySettingsTemplate").get("TEMPLATE_ID");
        } catch (Exception e) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while adding or Updating PolicySettings Template", new Object[]{sourceClass, sourceMethod}, e);
        }
        return templateID;
    }


    public DataObject getPolicySettingsDO(final Long policyID, final Long templateID, final Long customerId) {
        DataObject policySettingsDO = null;
        try {
            // If the query later fails, this empty object is what gets returned, so callers see
            // the same result as no match; null comes back only when building it fails.
            policySettingsDO = SyMUtil.getPersistence().constructDataObject();
            final SelectQuery selectQuery = this.getPolicySettingsQuery();
            // The customer filter applies to both the template and the policy's customer relation,
            // so a row is returned only when both belong to customerId.
            Criteria criteria = new Criteria(Column.getColumn("AppCtrlPolicySettingsTemplate", "CUSTOMER_ID"), customerId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerId, 0));
            // Null and -1 both mean no filter: (5, -1, 7) returns customer 7's settings for policy
            // 5, while (null, 3, 7) returns template 3 with every customer 7 policy linked to it.
            if (templateID != null && templateID > -1L) {
                criteria = criteria.and(new Criteria(Column.getColumn("AppCtrlPolicySettingsTemplate", "TEMPLATE_ID"), templateID, 0));
            }

            if (policyID != null && policyID > -1L) {
                criteria = criteria.and(new Criteria(Column.getColumn("AppCtrlPolicyToSettingsRel", "APP_POLICY_ID"), policyID, 0));
            }
            selectQuery.setCriteria(criteria);
            // Only these four tables are selected; ApplicationPolicyDetails and
            // PolicyToCustomerRel serve just for joins and filters.
            selectQuery.addSelectColumn(new Column("AppCtrlPolicySettingsTemplate", "*"));
            selectQuery.addSelectColumn(new Column("AppCtrlPolicyToSettingsRel", "*"));
            selectQuery.addSelectColumn(new Column("BlockedMessageSettings", "*"));
            selectQuery.addSelectColumn(new Column("CommonPolicySettings", "*"));
            policySettingsDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception ex) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} : getPolicySettingsDO : Exception while getting Message Setting Details", new Object[]{sourceClass}, ex);
        }

        return policySettingsDO;
    }

    /**
     * Adds a new link row on each call and does not look for or replace an existing link for the
     * policy.
     */
    public void mapPolicyToSetting(Long policyId, Long templateId) {
        final String sourceMethod = "mapPolicyToSetting";
        try {

            DataObject policyDO = SyMUtil.getPersistence().constructDataObject();
            Row policyToSettingsRelRow = new Row("AppCtrlPolicyToSettingsRel");
            policyToSettingsRelRow.set("APP_POLICY_ID", policyId);
            policyToSettingsRelRow.set("TEMPLATE_ID", templateId);
            policyDO.addRow(policyToSettingsRelRow);
            SyMUtil.getPersistence().add(policyDO);
        } catch (Exception e) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while mapping policy to PolicySettings Template", new Object[]{sourceClass, sourceMethod}, e);
        }
    }

    public void deletePolicySettingTemplateData(Long templateID, Long customerID) {
        final String sourceMethod = "deletePolicySettingTemplateData";
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("AppCtrlPolicySettingsTemplate");
            // The customer condition limits the delete to the customer's own template, so a
            // template ID belonging to another customer deletes nothing.
            deleteQuery.setCriteria(new Criteria(new Column("AppCtrlPolicySettingsTemplate", "TEMPLATE_ID"), templateID, 0).
                    and(new Criteria(new Column("AppCtrlPolicySettingsTemplate", "CUSTOMER_ID"), customerID, 0)));
            SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            AppCtrlLogUtil.addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while mapping policy to PolicySettings Template", new Object[]{sourceClass, sourceMethod}, e);
        }
    }

    private SelectQuery getPolicySettingsQuery() {
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationPolicyDetails"));
        // Inner joins drop any policy lacking a customer relation or settings link and any
        // template lacking a BlockedMessageSettings row; CommonPolicySettings is a left join, so
        // templates without it are still returned.
        selectQuery.addJoin(new Join("ApplicationPolicyDetails", "AppCtrlPolicyToSettingsRel",
                new String[]{"APP_POLICY_ID"}, new String[]{"APP_POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ApplicationPolicyDetails", "PolicyToCustomerRel",
                new String[]{"APP_POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("AppCtrlPolicyToSettingsRel", "AppCtrlPolicySettingsTemplate",
                new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("AppCtrlPolicySettingsTemplate", "BlockedMessageSettings",
                new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("AppCtrlPolicySettingsTemplate", "CommonPolicySettings",
                new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN));

        return selectQuery;
    }
}
