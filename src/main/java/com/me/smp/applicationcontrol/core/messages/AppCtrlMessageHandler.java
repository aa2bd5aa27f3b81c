/*
 * Adjusts UI messages for the application control module: properties pass through unchanged, while
 * the add-on installation failure message is localized and kept only when the agent status and
 * user role allow it, with null returned in place of the map otherwise.
 */
package com.me.smp.applicationcontrol.core.messages;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.manageengine.service.MEAgentHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;
import com.me.smp.common.util.UESParamUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONObject;

public class AppCtrlMessageHandler implements MsgHandler {
    @Override
    public Properties modifyMsgProperty(Properties msgProperty, Properties msgParam, HttpServletRequest request) throws Exception {
        return msgProperty;
    }

    @Override
    public Map modifyMessageContent(Row messageRow, Long userID, ArrayList<Long> customerID, MultivaluedMap<String, String> userDefinedAttributes) throws Exception {
        Map i18nMsgMap = MessageProvider.getInstance().getI18NMessageMap(messageRow);

        // The agent ID from the ApplicationControl agent record builds the per-agent provisioning
        // status key, meagent_prov_status_ followed by that ID.
        JSONObject acpJSON = MEAgentHandler.getInstance().getMeApplicationAgentByName("ApplicationControl");
        String appId = acpJSON.get("APPLICATION_AGENT_ID").toString();

        String messageName = (String) messageRow.get("MSG_NAME");
        String msgTitle = (String) i18nMsgMap.get("title");
        String msgContent = (String) i18nMsgMap.get("content");

        // Other message names skip this block and get the i18n map unchanged.
        if (messageName.equalsIgnoreCase("ACP_ADDON_COMPONENT_INSTALLATION_FAILED")) {
            String meAgentStatus = UESParamUtil.getUESParameterFromDB("meagent_prov_status_" + appId);
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // The caller's login must hold the AppCtrl_Read role; without it the message is
            // withheld even when installation failed.
            Boolean isACPRead = DCCoreUserHandler.isUserInRole(loginID, "AppCtrl_Read");
            // 412: agent installation failed status
            if (meAgentStatus != null && meAgentStatus.equalsIgnoreCase(String.valueOf(412)) && isACPRead) {
                msgTitle = msgTitle.replace("{0}", "ApplicationControl");
                // The title is only placeholder-substituted, but the content is first resolved
                // through I18N.getMsg as a key, then gets the same module name in place of {0}.
                msgContent = I18N.getMsg(msgContent);
                msgContent = msgContent.replace("{0}", "ApplicationControl");
                // set the msg content
                i18nMsgMap.put("title", msgTitle);
                i18nMsgMap.put("content", msgContent);
            } else {
                return null;
            }
        }

        return i18nMsgMap;
    }
}
