/*
 * Pairs two temporary-access settings, one for allowing access and one for elevating it, and
 * reports whether either one is switched on. The constructor creates both settings as fresh beans,
 * so neither starts null.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;

public class TemporaryAccessSettingsListBean {

	private TemporaryAccessSettingsBean allowAccessSettings;
	private TemporaryAccessSettingsBean elevateAccessSettings;

	public TemporaryAccessSettingsListBean(){
		this.allowAccessSettings = new TemporaryAccessSettingsBean();
		this.elevateAccessSettings = new TemporaryAccessSettingsBean();
	}

	public TemporaryAccessSettingsBean getAllowAccessSettings() {
		return allowAccessSettings;
	}

	public void setAllowAccessSettings(TemporaryAccessSettingsBean allowAccessSettings) {
		this.allowAccessSettings = allowAccessSettings;
	}

	public TemporaryAccessSettingsBean getElevateAccessSettings() {
		return elevateAccessSettings;
	}

	public void setElevateAccessSettings(TemporaryAccessSettingsBean elevateAccessSettings) {
		this.elevateAccessSettings = elevateAccessSettings;
	}

	/**
	 * Returns true when either setting's type is non-null and differs from
	 * AppCtrlConstants.TA_DISABLED, testing the allow setting first. Both settings must be
	 * non-null here, because a setter given null would make the getter call throw
	 * NullPointerException.
	 */
	public Boolean tempAccessSettingsAvailable(){
		if(allowAccessSettings.getJitAccessType() != null && allowAccessSettings.getJitAccessType() != AppCtrlConstants.TA_DISABLED){
			return true;
		}
		else if(elevateAccessSettings.getJitAccessType() != null && elevateAccessSettings.getJitAccessType() != AppCtrlConstants.TA_DISABLED){
			return true;
		}
		return false;
	}
}
