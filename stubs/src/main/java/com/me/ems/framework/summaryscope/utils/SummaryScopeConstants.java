/* Stand-in for the host's summary scope type ids (the host server is not available). */
package com.me.ems.framework.summaryscope.utils;

public class SummaryScopeConstants {
    public static final Integer CUSTOM_GROUP = 1;
    public static final Integer TECHNICIAN = 2;
}
