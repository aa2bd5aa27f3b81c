/* Stand-in for the host's custom group event passed to CustomGroupListener callbacks (the host server is not available). */
package com.me.devicemanagement.framework.server.customgroup;

import java.util.Properties;

public class CustomGroupEvent {
    public Long customerID;
    public Long customGroupID;
    public Properties cgProperties;

    public CustomGroupEvent() {
    }
}
