/* Stand-in for the host's mail API (reached through ApiFactoryProvider.getMailSettingAPI()): mails are only logged (the host server is not available). */
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.mailmanager.MailDetails;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailSettingAPI {
    private static final Logger LOGGER = Logger.getLogger("MailLogger");

    MailSettingAPI() {
    }

    /** Sender settings from the system properties mail.fromAddress and mail.fromName. */
    public Properties getMailServerDetailsProps() {
        Properties props = new Properties();
        props.setProperty("mail.fromAddress", System.getProperty("mail.fromAddress", "appctrl@localhost"));
        props.setProperty("mail.fromName", System.getProperty("mail.fromName", "Application Control"));
        return props;
    }

    public void sendMail(MailDetails mailDetails) {
        LOGGER.log(Level.INFO, "Mail not sent (no mail server): {0}", mailDetails);
    }
}
