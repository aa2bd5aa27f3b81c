/* Stand-in for the host's message handler interface that lets a module adjust UI messages (the host server is not available). */
package com.me.devicemanagement.framework.webclient.message;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public interface MsgHandler {
    Properties modifyMsgProperty(Properties msgProperty, Properties msgParam, HttpServletRequest request) throws Exception;

    Map modifyMessageContent(Row messageRow, Long userID, ArrayList<Long> customerIDs, MultivaluedMap<String, String> userDefinedAttributes) throws Exception;
}
