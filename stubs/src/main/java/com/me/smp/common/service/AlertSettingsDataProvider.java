/* Stand-in for the host's alert settings provider interface (the host server is not available): a module
 * turns the alert settings a user posts into the mail settings the host stores. */
package com.me.smp.common.service;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.common.api.v1.model.AlertSettingsBean;
import com.me.smp.common.api.v1.model.MailSettingsDetails;

import java.util.ArrayList;

public interface AlertSettingsDataProvider {

    ArrayList<MailSettingsDetails> constructMailSettingsData(AlertSettingsBean alertSettingsBean, Long loginId) throws DCAPIException;
}
