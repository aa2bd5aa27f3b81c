/* Stand-in for the host's mail message holder (the host server is not available). */
package com.me.devicemanagement.framework.server.mailmanager;

public class MailDetails {
    public String fromAddress;
    public String toAddress;
    public String senderDisplayName;
    public String subject;
    public String bodyContent;

    public MailDetails(String fromAddress, String toAddress) {
        this.fromAddress = fromAddress;
        this.toAddress = toAddress;
    }

    @Override
    public String toString() {
        return "MailDetails[from=" + fromAddress + " (" + senderDisplayName + "), to=" + toAddress + ", subject=" + subject + "]";
    }
}
