/* Stand-in for the host's signed-in user API (reached through ApiFactoryProvider.getAuthUtilAccessAPI()): answers for the user the launcher sets on the current thread, else the administrator ("admin"), from the AaaLogin table (the host server is not available). */
package com.me.devicemanagement.framework.server.factory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthUtilAccessAPI {
    private static final Logger LOGGER = Logger.getLogger("AuthLogger");
    private static final ThreadLocal<Long> CURRENT_USER = new ThreadLocal<>();
    static final String ADMIN_LOGIN_NAME = "admin";

    AuthUtilAccessAPI() {
    }

    static void setCurrentUserID(Long userId) {
        if (userId == null) {
            CURRENT_USER.remove();
        } else {
            CURRENT_USER.set(userId);
        }
    }

    public Long getUserID() {
        Long userId = CURRENT_USER.get();
        if (userId != null) {
            return userId;
        }
        Row adminLogin = loginRow(new Criteria(Column.getColumn("AaaLogin", "NAME"), ADMIN_LOGIN_NAME, 0));
        return adminLogin == null ? null : (Long) adminLogin.get("USER_ID");
    }

    public Long getLoginID() {
        Row login = currentLoginRow();
        return login == null ? null : (Long) login.get("LOGIN_ID");
    }

    public String getLoginName() {
        Row login = currentLoginRow();
        return login == null ? null : (String) login.get("NAME");
    }

    public String getSystemUserName() {
        return "DC-SYSTEM-USER";
    }

    private Row currentLoginRow() {
        Long userId = CURRENT_USER.get();
        if (userId == null) {
            return loginRow(new Criteria(Column.getColumn("AaaLogin", "NAME"), ADMIN_LOGIN_NAME, 0));
        }
        return loginRow(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
    }

    private static Row loginRow(Criteria criteria) {
        try {
            DataObject dobj = DataAccess.get("AaaLogin", criteria);
            return dobj.isEmpty() ? null : dobj.getFirstRow("AaaLogin");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the signed-in user's login", e);
            return null;
        }
    }
}
