/* Stand-in for the host's user helper: user names, ids and roles from the host tables AaaUser, AaaLogin, AaaAccount, AaaAuthorizedRole and AaaRole (the host server is not available). */
package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DMUserHandler {
    private static final Logger LOGGER = Logger.getLogger(DMUserHandler.class.getName());

    /** The user's first name (AaaUser.FIRST_NAME), else the login name; null for an unknown user. */
    public static String getUserNameFromUserID(Long userId) {
        if (userId == null) {
            return null;
        }
        try {
            DataObject user = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
            if (!user.isEmpty() && user.getFirstRow("AaaUser").get("FIRST_NAME") != null) {
                return (String) user.getFirstRow("AaaUser").get("FIRST_NAME");
            }
            DataObject login = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
            return login.isEmpty() ? null : (String) login.getFirstRow("AaaLogin").get("NAME");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the name of user " + userId, e);
            return null;
        }
    }

    /** The user id of the login with that name, null if there is none. */
    public static Long getUserID(String loginName) {
        try {
            DataObject login = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0));
            return login.isEmpty() ? null : (Long) login.getFirstRow("AaaLogin").get("USER_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the user id of login " + loginName, e);
            return null;
        }
    }

    /** Whether the login's account holds the role with that name. */
    public static boolean isUserInRole(Long loginId, String roleName) {
        if (loginId == null || roleName == null) {
            return false;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccount"));
            query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
            query.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
            query.setCriteria(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, 0)
                    .and(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, 0)));
            DataObject roles = DataAccess.get(query);
            return roles.containsTable("AaaRole");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot check role " + roleName + " of login " + loginId, e);
            return false;
        }
    }
}
