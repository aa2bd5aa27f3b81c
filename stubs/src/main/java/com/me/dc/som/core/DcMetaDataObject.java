/* Stand-in for the host's request to regenerate agent metadata for some domains (the host server is not available). */
package com.me.dc.som.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class DcMetaDataObject {

    private final Long customerId;
    private final Set<String> domains;
    private final Boolean globalSettings;
    private final Boolean allManagedDomains;
    private final String[] metaKeys;
    private final String moduleName;

    /**
     * @param globalSettings    true for customer-wide settings metadata, false for collection metadata
     * @param allManagedDomains true when the domains are all managed domains
     */
    public DcMetaDataObject(Long customerId, Set<String> domains, Boolean globalSettings, Boolean allManagedDomains, String[] metaKeys, String moduleName) {
        this.customerId = customerId;
        this.domains = domains == null ? new LinkedHashSet<>() : new LinkedHashSet<>(domains);
        this.globalSettings = globalSettings;
        this.allManagedDomains = allManagedDomains;
        this.metaKeys = metaKeys == null ? new String[0] : metaKeys.clone();
        this.moduleName = moduleName;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public Set<String> getDomains() {
        return Collections.unmodifiableSet(domains);
    }
}
