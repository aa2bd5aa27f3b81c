/* Stand-in for the host's mail settings of one mail type: addresses, subject and template (the host server
 * is not available). */
package com.me.smp.common.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MailSettingsDetails {

    private List<String> mailIds;
    private int typeId;
    private String mailSub;
    private String mailTemplate;

    public void setMailIds(List<String> mailIds) {
        this.mailIds = mailIds;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setMailSub(String mailSub) {
        this.mailSub = mailSub;
    }

    public void setMailTemplate(String mailTemplate) {
        this.mailTemplate = mailTemplate;
    }
}
