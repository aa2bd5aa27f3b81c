/* Stand-in for the host's computer identity used to look up a managed computer (the host server is not available). */
package com.me.dc.som.core;

public class Computer {

    private final String name;
    private final String domain;
    private final Long customerId;
    private final String uniqueValue;
    private Integer osPlatForm;

    public Computer(String name, String domain, Long customerId, String uniqueValue) {
        this.name = name;
        this.domain = domain;
        this.customerId = customerId;
        this.uniqueValue = uniqueValue;
    }

    public void setOsPlatForm(int osPlatForm) {
        this.osPlatForm = osPlatForm;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    public Long getCustomerId() {
        return customerId;
    }
}
