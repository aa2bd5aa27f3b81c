/*
 * Holds integer codes for application-control events in numeric blocks. Policy create, update and
 * delete outcomes start at 30000, deploy and scan outcomes at 30100, and temporary-access,
 * app-group and request outcomes at 30200. In each success/failure pair the success code is even
 * and the failure code is the next odd number.
 */
package com.me.smp.applicationcontrol.core.constants;

public class ACPEventConstants {

	public static final int POLICY_CREATION_SUCCESS = 30000;
	public static final int POLICY_CREATION_FAILED = 30001;
	public static final int POLICY_UPDATION_SUCCESS = 30002;
	public static final int POLICY_UPDATION_FAILED = 30003;
	public static final int POLICY_DELETE_SUCCESS = 30004;
	public static final int POLICY_DELETE_FAILED = 30005;
	public static final int POLICY_DEPLOY_SUCCESS = 30100;
	public static final int POLICY_DEPLOY_FAIL = 30101;
	public static final int APPCTRL_SCAN_SUCCESS = 30102;
	public static final int APPCTRL_SCAN_FAILED = 30103;
    public static final int TEMPORARY_ACCESS_CREATION_SUCCESS = 30200;
    public static final int TEMPORARY_ACCESS_CREATION_FAILED = 30201;
    public static final int TEMPORARY_ACCESS_UPDATION_SUCCESS = 30202;
    public static final int TEMPORARY_ACCESS_UPDATION_FAILED = 30203;
    public static final int TEMPORARY_ACCESS_DELETE_SUCCESS = 30204;
    public static final int TEMPORARY_ACCESS_DELETE_FAILED = 30205;
    public static final int APP_GROUP_CREATION_SUCCESS = 30206;
    public static final int APP_GROUP_CREATION_FAILED = 30207;
    public static final int APP_GROUP_UPDATION_SUCCESS = 30208;
    public static final int APP_GROUP_UPDATION_FAILED = 30209;
    public static final int APP_GROUP_DELETION_SUCCESS = 30210;
    public static final int APP_GROUP_DELETION_FAILED = 30211;
    /**
     * These two are both success codes with no failure partner, and 30214 after them is not part
     * of any pair.
     */
    public static final int REQUEST_APP_DECLINED_SUCCESS = 30212;
    public static final int REQUEST_APP_ACCEPT_SUCCESS = 30213;
	public static final int CUSTOMER_APP_CTRL_SUMMARY = 30214;
}
