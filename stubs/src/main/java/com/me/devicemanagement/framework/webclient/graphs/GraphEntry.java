/* Stand-in for the host's chart point bean (the host server is not available). */
package com.me.devicemanagement.framework.webclient.graphs;

public class GraphEntry {
    private String name;
    private String label;
    private String color;
    private Long value;
    private String actionLink;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public void setActionLink(String actionLink) {
        this.actionLink = actionLink;
    }
}
