/* Stand-in for the host's alert settings bean of application control (JSON: requestedapps, the addresses
 * told about requested applications) (the host server is not available). */
package com.me.smp.common.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertSettingsBean {

    private MailIdsBean requestedapps;

    public MailIdsBean getRequestedapps() {
        return requestedapps;
    }

    public void setRequestedapps(MailIdsBean requestedapps) {
        this.requestedapps = requestedapps;
    }
}
