/*
 * Holds one temporary-access setting: an access type that starts at 0, a blocklist flag that
 * starts false, and an optional application group that starts null.
 */
package com.me.smp.applicationcontrol.api.v1.model;

public class TemporaryAccessSettingsBean {

	/**
	 * The setter accepts null, and callers check for null before comparing this value with the
	 * disabled constant.
	 */
	private Long jitAccessType = 0L;
	private Boolean isAllowBlocklist = false;
	private AppGroupBean specificAppGroup;

	public Long getJitAccessType() {
		return jitAccessType;
	}

	public void setJitAccessType(Long jitAccessType) {
		this.jitAccessType = jitAccessType;
	}

	public Boolean getIsAllowBlocklist() {
		return isAllowBlocklist;
	}

	public void setIsAllowBlocklist(Boolean allowBlocklist) {
		isAllowBlocklist = allowBlocklist;
	}

	public AppGroupBean getSpecificAppGroup() {
		return specificAppGroup;
	}

	public void setSpecificAppGroup(AppGroupBean specificAppGroup) {
		this.specificAppGroup = specificAppGroup;
	}
}
