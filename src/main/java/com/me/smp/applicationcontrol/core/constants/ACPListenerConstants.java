/*
 * Holds integer codes for listener notifications in three groups: app-group and policy changes at
 * 120 to 126, computer and domain changes at 100 to 115, and custom-group changes at 1 to 3. No
 * value repeats, but computer and domain codes are interleaved, so a new code must be checked
 * against all of them.
 */
package com.me.smp.applicationcontrol.core.constants;

public class ACPListenerConstants {

	public static final int APP_GROUP_CREATED = 120;
	public static final int APP_GROUP_MODIFIED = 121;
	public static final int APP_GROUP_DELETED = 122;

	public static final int POLICY_CREATED = 123;
	public static final int POLICY_MODIFIED = 124;
	public static final int POLICY_DELETED = 125;
	public static final int TA_APP_GROUP_DELETED = 126;

	public static final int COMPUTERS_ADDED = 100;
	public static final int COMPUTERS_DELETED = 101;
	public static final int COMPUTERS_AGENT_STATUS_CHANGED = 104;
	public static final int FIRST_COMPUTER_ADDED = 105;
	public static final int ALL_COMPUTERS_DELETED = 106;
	public static final int COMPUTER_DUPLICATED = 108;
	public static final int COMPUTET_AGENT_MOVED = 109;
	public static final int COMPUTER_MANAGED = 110;
	public static final int COMPUTER_NOT_MANAGED = 111;
	public static final int COMPUTER_RENAMED = 113;
	public static final int DOMAINS_ADDED = 102;
	public static final int DOMAINS_DELETED = 103;
	public static final int DOMAINS_UPDATED = 107;
	public static final int DOMAINS_MANAGED = 112;
	public static final int DOMAINS_NOT_MANAGED = 115;

	public static final int CUSTOM_GROUP_ADDED = 1;
	public static final int CUSTOM_GROUP_MODIFIED = 2;
	public static final int CUSTOM_GROUP_DELETED = 3;
}
