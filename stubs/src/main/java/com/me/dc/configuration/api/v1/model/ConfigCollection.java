/* Stand-in for the host's configuration-collection request model handed to a ConfigAPIFactory (the host server is not available). */
package com.me.dc.configuration.api.v1.model;

public class ConfigCollection {

    /** True when the collection is built as a user-defined template. */
    public boolean isUserDefTemplate;

    /** Platform id (1 Windows, 2 Mac, 3 Linux). */
    public Integer platform;

    /** Target data as a JSON object text, e.g. {"cgList":[301]}. */
    public String targetData;
}
