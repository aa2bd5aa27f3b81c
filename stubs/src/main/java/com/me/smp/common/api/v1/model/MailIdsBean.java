/* Stand-in for the host's bean of a list of mail addresses (JSON: mailIds) (the host server is not available). */
package com.me.smp.common.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MailIdsBean {

    private List<String> mailIds;

    public List<String> getMailIds() {
        return mailIds;
    }

    public void setMailIds(List<String> mailIds) {
        this.mailIds = mailIds;
    }
}
