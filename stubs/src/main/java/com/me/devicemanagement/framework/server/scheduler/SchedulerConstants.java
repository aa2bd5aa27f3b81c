/* Stand-in for the host's scheduler constants (the host server is not available). */
package com.me.devicemanagement.framework.server.scheduler;

public class SchedulerConstants {
    public static final Boolean ENABLE = Boolean.TRUE;
    public static final Boolean DISABLE = Boolean.FALSE;
}
