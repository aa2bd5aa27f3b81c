/* Stand-in for the host's service locator of framework APIs (the host server is not available). */
package com.me.devicemanagement.framework.server.factory;

public class ApiFactoryProvider {
    private static final AuthUtilAccessAPI AUTH_API = new AuthUtilAccessAPI();
    private static final UtilAccessAPI UTIL_API = new UtilAccessAPI();
    private static final FileAccessAPI FILE_API = new FileAccessAPI();
    private static final MailSettingAPI MAIL_API = new MailSettingAPI();
    private static volatile SchedulerAPI schedulerAPI;

    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return AUTH_API;
    }

    public static UtilAccessAPI getUtilAccessAPI() {
        return UTIL_API;
    }

    public static FileAccessAPI getFileAccessAPI() {
        return FILE_API;
    }

    public static MailSettingAPI getMailSettingAPI() {
        return MAIL_API;
    }

    public static SchedulerAPI getSchedulerAPI() {
        if (schedulerAPI == null) {
            synchronized (ApiFactoryProvider.class) {
                if (schedulerAPI == null) {
                    schedulerAPI = new SchedulerAPI();
                }
            }
        }
        return schedulerAPI;
    }

    /** Launcher wiring: the signed-in user (AaaUser.USER_ID) of the current thread; null clears it, and the administrator is used. */
    public static void setCurrentUserID(Long userId) {
        AuthUtilAccessAPI.setCurrentUserID(userId);
    }
}
