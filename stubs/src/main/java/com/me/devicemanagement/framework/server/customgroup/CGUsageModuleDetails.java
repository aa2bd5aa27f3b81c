/* Stand-in for the host's bean describing where a custom group is used by a module (the host server is not available). */
package com.me.devicemanagement.framework.server.customgroup;

public class CGUsageModuleDetails {
    private String uniqueName;
    private String commonInfo;
    private String displayName;
    private String viewName;
    private int count;
    private Boolean isSignleView;

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public void setCommonInfo(String commonInfo) {
        this.commonInfo = commonInfo;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setIsSignleView(Boolean isSignleView) {
        this.isSignleView = isSignleView;
    }
}
