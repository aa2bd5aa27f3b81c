/* Stand-in for the host's UI message provider: the title and content of a message row (columns MSG_TITLE and MSG_CONTENT) (the host server is not available). */
package com.me.devicemanagement.framework.webclient.message;

import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Map;

public class MessageProvider {
    private static final MessageProvider INSTANCE = new MessageProvider();

    public static MessageProvider getInstance() {
        return INSTANCE;
    }

    public Map getI18NMessageMap(Row messageRow) {
        Map<String, Object> map = new HashMap<>();
        map.put("title", messageRow.get("MSG_TITLE"));
        map.put("content", messageRow.get("MSG_CONTENT"));
        return map;
    }
}
