/* Stand-in for the host's computer/domain event passed to SoM listener callbacks (the host server is not available). */
package com.me.devicemanagement.framework.server.admin;

import java.util.Properties;

public class SoMEvent {
    public Long customerID;
    public Long resourceID;
    public Properties resourceProperties;
}
