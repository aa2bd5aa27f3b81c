/* Stand-in for the host's provider constants; DCAPI names the REST API that controllers are added to (the host server is not available). */
package com.me.dc.common.core;

public enum DCProvider {
    DCAPI
}
