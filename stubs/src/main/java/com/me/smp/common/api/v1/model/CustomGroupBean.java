/* Stand-in for the host's custom group bean, as it travels in REST bodies (JSON: resourceID, cgCategory,
 * name) (the host server is not available). */
package com.me.smp.common.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomGroupBean {

    private Long resourceID;
    private Integer cgCategory;
    private String name;

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    public Integer getCgCategory() {
        return cgCategory;
    }

    public void setCgCategory(Integer cgCategory) {
        this.cgCategory = cgCategory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "CustomGroupBean[resourceID=" + resourceID + ", cgCategory=" + cgCategory + ", name=" + name + "]";
    }
}
