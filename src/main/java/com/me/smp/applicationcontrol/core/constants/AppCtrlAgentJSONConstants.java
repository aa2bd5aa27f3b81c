/*
 * Holds the string keys and data-type names used in application-control agent JSON. Many fields
 * appear twice: as a readable key such as "file_name" or "ACCOUNT_NAME", and as a short code such
 * as "FN" or "AN" whose constant name matches, mostly with an ACP_ prefix. Other groups name the
 * data types for scans, installed applications, event reports, store apps, requests, policy status
 * and discovery. Every member is static; only EXECUTABLE_ID and the APP_CTRL_NEW_AGENT_POSTS array
 * are computed instead of written as plain literals.
 */
package com.me.smp.applicationcontrol.core.constants;

public class AppCtrlAgentJSONConstants {

    /**
     * The scan, installed-app and event-report data-type names each come in plain, new- and mac-
     * forms, so a handler matching these strings has to list every form it accepts.
     */
    public static final String RUNNING_PROCESS_AGENT_DATA = "appctrl-scan-data";
    public static final String RUNNING_PROCESS_NEW_AGENT_DATA = "appctrl-new-scan-data";
    public static final String INSTALLED_APPLICATION_AGENT_DATA = "appctrl-installedapps-data";
    public static final String INSTALLED_APPLICATION_NEW_AGENT_DATA = "appctrl-new-installedapps-data";
    public static final String APP_EVENT_REPORT_AGENT_DATA = "appctrl-event-data";
    public static final String APP_EVENT_REPORT_NEW_AGENT_DATA = "appctrl-new-event-data";
    public static final String RUNNING_PROCESS = "resourcetorunningprocess";
    public static final String INSTALLED_APPLICATION = "resourcetoinstalledapplication";
    /**
     * The mac short codes use an AM prefix and mirror the ARP, AIA and AER codes further down.
     */
    public static final String MAC_RUNNING_PROCESS = "AMRP";
    public static final String MAC_INSTALLED_APPLICATON = "AMIA";
    public static final String MAC_APP_EVENT_REPORT = "AMER";
    public static final String RUNNING_PROCESS_MAC_AGENT_DATA = "appctrl-mac-scan-data";
    public static final String INSTALLED_APPLICATION_MAC_AGENT_DATA = "appctrl-mac-installedapps-data";
    public static final String APP_EVENT_REPORT_MAC_AGENT_DATA = "appctrl-mac-event-data";
    public static final String APP_DRIVER_STATUS_DATA = "appctrl-driver-status";
    public static final String APP_EVENT_REPORT = "appctrleventreport";
    public static final String EXECUTABLE_DETAILS = "executable_details";
    public static final String PARENT_EXECUTABLE_DETAILS = "parent_exe_details";
    public static final String PARENT_EXE_NAME = "parent_exe_name";
    /**
     * Computed during class initialisation as "executable_id", so it is not a compile-time
     * constant. It cannot serve as a switch case label, and callers read it from this class at run
     * time instead of inlining it.
     */
    public static final String EXECUTABLE_ID = "EXECUTABLE_ID".toLowerCase();

    public static final String PARENT_HASH = "parent_hash";
    public static final String FILE_NAME = "file_name";
    public static final String NEED_PRIVILEGE = "need_privilege";

    public static final String FULL_PATH = "full_path";
    public static final String PRODUCT_NAME = "product_name";
    public static final String VENDOR_NAME = "vendor_name";
    public static final String IS_VERIFIED = "is_verified";
    public static final String IS_STOREAPP = "is_storeapp";
    public static final String FILE_OWNER = "file_owner";
    public static final String SERIAL_NUMBER = "serial_number";
    public static final String IS_ELEVATED = "is_elevated";
    public static final String COUNTER_SERIAL_NUMBER = "counter_serial_number";
    public static final String COUNTER_SUBJECT_COMMON_NAME = "counter_subject_common_name";
    public static final String COUNTER_ISSUER_COMMON_NAME = "counter_issuer_common_name";
    public static final String ISSUER_COMMON_NAME = "issuer_common_name";
    public static final String ACP_PARENT_EXECUTABLE_DETAILS = "PED";
    public static final String ACP_PARENT_HASH = "PSH";
    public static final String ACP_RUNNING_PROCESS = "ARP";
    public static final String ACP_INSTALLED_APPLICATION = "AIA";
    public static final String ACP_APP_EVENT_REPORT = "AER";
    public static final String ACP_EXECUTABLE_DETAILS = "ED";
    public static final String ACP_STOREAPP_DATA = "ASA";
    public static final String ACP_REQUESTED_APPS = "ARA";
    public static final String APPCTRL_POLICY_STATUS_DATA = "appctrl-deployment-data";
    public static final String REMARKS = "remarks";
    /**
     * POLICYRESOURCE_ID has the same value as POLICY_STATUS_RESOURCE_JSON_KEY below; changing one
     * of them without the other makes the two diverge.
     */
    public static final String POLICYRESOURCE_ID = "resource_id";
    public static final String POLICY_ID = "policy_id";
    /**
     * STATUS is "status_id", while DISC_REME_STATUS below is the upper-case "STATUS"; despite the
     * similar names they are different keys.
     */
    public static final String STATUS = "status_id";
    public static final String POLICY_MODIFIED_TIME = "policy_modified_time";
    public static final String POLICIES = "policies";
    /**
     * Temporary-access, request, elevated-app and store-app data types; the request and store-app
     * names again come in plain and new- forms.
     */
    public static final String APPCTRL_TEMPORARY_ACCESS = "appctrl-temporary-access";
    public static final String APPCTRL_TEMPORARY_ACCESS_STATUS = "appctrl-temporary-access-status";
    public static final String APPCTRL_REQUEST_ACCESS = "appctrl-request-access";
    public static final String APPCTRL_NEW_REQUEST_ACCESS = "appctrl-new-request-access";
    public static final String APPCTRL_ELEVATED_APPS = "appctrl-elevated-apps";
    public static final String APPCTRL_STOREAPP_AGENT_DATA = "appctrl-storeapp-scan-data";
    public static final String APPCTRL_NEW_STOREAPP_AGENT_DATA = "appctrl-new-storeapp-scan-data";
    public static final String STOREAPP_DATA = "resourcetostoreapps";
    public static final String DISCOVERY_AND_REMEDIATION = "discovery-and-remediation";
    public static final String DISCOVERY_AND_REMEDIATION_DATA = "discovery-and-remediation-data";
    public static final String DISCOVERY_AND_REMEDIATION_STATUS = "discovery-and-remediation-status";

    /**
     * Upper-case long keys for admin-user data. Their short counterparts are ADMIN_USERS "AU",
     * ACCOUNT_NAME "AN", BUILD_IN_USER "BI", DOMAIN "DON", DOMAIN_USER "DU" and FULL_NAME "FUN".
     */
    public static final String ADMIN_USERS_OLD = "AdminUsers";
    public static final String ACCOUNT_NAME_OLD = "ACCOUNT_NAME";
    public static final String BUILD_IN_USER_OLD = "BUILD_IN_USER";
    public static final String DOMAIN_OLD = "DOMAIN";
    public static final String DOMAIN_USER_OLD = "DOMAIN_USER";
    public static final String FULL_NAME_OLD = "FULL_NAME";
    public static final String DISC_REME_STATUS = "STATUS";
    /**
     * SUCCESS is lower-case, so an exact equals against it fails for "Success", unlike the
     * equalsIgnoreCase check used for temporary-access status.
     */
    public static final String SUCCESS = "success";

    public static final String ADMIN_USERS = "AU";
    public static final String ACCOUNT_NAME = "AN";

    /**
     * Long request keys, matched by ACP_REQUEST_TYPE "RTY", ACP_REQUEST_REASON "RR",
     * ACP_REQUEST_TIME "RTI" and ACP_REQUESTED_APPS "ARA" among the short codes.
     */
    public static final String ACP_REQUEST_TYPE_OLD = "request_type";
    public static final String ACP_REQUEST_REASON_OLD = "request_reason";
    public static final String ACP_REQUEST_TIME_OLD = "requested_time";
    public static final String ACP_REQUESTED_APPS_OLD = "resourcetorequestedapps";
    public static final String RESOURCE_EXE_MAP_ID = "resource_exe_map_id";
    public static final String APP_RULE_ID = "app_rule_id";
    public static final String EVENT_TYPE_ID = "event_type_id";
    public static final String EVENT_TIME = "event_time";

    /**
     * Short codes for request, executable, event and user fields. ACP_REQUEST_MAPPING_TYPE "RMT"
     * has no long-form partner in this class.
     */
    public static final String ACP_REQUEST_MAPPING_TYPE = "RMT";
    public static final String ACP_REQUEST_TYPE = "RTY";
    public static final String ACP_REQUEST_REASON = "RR";
    public static final String ACP_REQUEST_TIME = "RTI";
    public static final String ACP_VENDOR_NAME = "VN";
    public static final String ACP_PRODUCT_NAME = "PN";
    public static final String ACP_SHA256_HASH = "SH";
    /**
     * USER_DETAILS, ELEVATEDDETAILS, REASON and TIME have no ACP_ prefix and are whole upper-case
     * words rather than short codes.
     */
    public static final String USER_DETAILS = "USERS";
    public static final String ELEVATEDDETAILS = "ELEVATEDAPPS";
    public static final String ACP_FILE_VERSION = "FV";
    public static final String ACP_FILE_DESCRIPTION = "FD";
    public static final String ACP_FILE_PATH = "FP";
    public static final String ACP_FULL_PATH = "FUP";
    public static final String ACP_FILE_OWNER = "FO";
    public static final String ACP_PRODUCT_VERSION = "PV";
    public static final String ACP_SERIAL_NUMBER = "SN";
    public static final String REASON = "REASON";
    public static final String TIME = "TIME";
    public static final String ACP_COUNTER_ISSUER_COMMON_NAME = "CICN";
    public static final String ACP_COUNTER_SUBJECT_COMMON_NAME = "CSCN";
    public static final String ACP_COMPANY_NAME = "CN";
    public static final String ACP_ISSUER_COMMON_NAME = "ICN";
    public static final String ACP_COUNTER_SERIAL_NUMBER = "CSN";
    public static final String ACP_IS_VERIFIED = "IV";
    public static final String ACP_IS_ELEVATED = "IE";
    public static final String ACP_IS_STOREAPP = "IS";
    public static final String ACP_RESOURCE_ID = "RI";
    public static final String ACP_SUBJECT_COMMON_NAME = "SCN";
    public static final String USER_NAME = "UN";
    public static final String DOMAIN = "DON";
    public static final String FULL_NAME = "FUN";
    public static final String BUILD_IN_USER = "BI";
    public static final String SID = "SID";
    public static final String AGENT_USER_ID = "UID";
    public static final String ACP_FILE_NAME = "FN";
    public static final String ACP_PARENT_EXE_NAME = "PEN";
    public static final String ACP_RESOURCE_EXE_MAP_ID = "REMI";
    public static final String ACP_APP_RULE_ID = "ARI";
    public static final String ACP_EVENT_TYPE_ID = "ETI";
    public static final String ACP_EVENT_TIME = "ET";
    public static final String ACP_TEAM_ID = "TI";
    /**
     * ACP_BUNDLE_ID has the same value "BI" as BUILD_IN_USER, so code reading this key has to know
     * which kind of record it holds to tell the two apart.
     */
    public static final String ACP_BUNDLE_ID = "BI";
    public static final String ACP_FILE_HASH_TYPE = "FHT";
    public static final String ACP_ARCH_TYPE = "AT";
    public static final String ACP_PLATFORM_TYPE = "PT";

    public static final String DOMAIN_USER = "DU";
    public static final String WORKGROUP = "WORKGROUP";

    /**
     * Nine data-type numbers gathered for membership tests; for example,
     * Arrays.asList(APP_CTRL_NEW_AGENT_POSTS).contains(573) is true and contains(554) is false.
     * The elements are boxed Integer values above the small cached range, so compare them with
     * equals or after unboxing, not with ==.
     */
    public static final Integer[] APP_CTRL_NEW_AGENT_POSTS = {
            570, 571, 572,
            573, 574, 575, 576,
            577, 579
    };
    /**
     * RESOURCE_JSON_KEY is upper-case "RESOURCE_ID", a different key from the lower-case
     * "resource_id" because JSON keys are case-sensitive. RESOURCE_NEW_JSON_KEY shares "RI" with
     * ACP_RESOURCE_ID.
     */
    public static final String RESOURCE_JSON_KEY = "RESOURCE_ID";
    public static final String RESOURCE_NEW_JSON_KEY = "RI";
    public static final String POLICY_STATUS_RESOURCE_JSON_KEY = "resource_id";
    public static final String ACP_DRIVER_STATUS = "ADS";
    public static final String ACP_FULL_DISK_STATUS = "FDAS";
    /**
     * Long-form hash and version keys, matched by ACP_SHA256_HASH "SH", ACP_PRODUCT_VERSION "PV",
     * ACP_FILE_VERSION "FV", ACP_COMPANY_NAME "CN" and ACP_FILE_DESCRIPTION "FD".
     */
    public static final String SHA256_HASH = "sha256_hash";

    public static final String PRODUCT_VERSION = "product_version";
    public static final String FILE_VERSION = "file_version";
    public static final String COMPANY_NAME = "company_name";
    public static final String FILE_DESCRIPTION = "file_description";

    /**
     * Long-form store-app keys, each matched by an ACP_ short code in the next block; for example,
     * PACKAGE_FAMILY_NAME "package_family_name" pairs with ACP_PACKAGE_FAMILY_NAME "PFAN".
     */
    public static final String DISPLAY_NAME = "display_name";
    public static final String EXECUTABLE_NAME = "executable_name";
    public static final String INSTALL_LOCATION = "install_location";
    public static final String NAME = "name";
    public static final String PACKAGE_FAMILY_NAME = "package_family_name";
    public static final String PACKAGE_FULL_NAME = "package_full_name";
    public static final String PUBLISHER = "publisher";
    public static final String PUBLISHER_DISPLAY_NAME = "publisher_display_name";
    public static final String PUBLISHER_ID = "publisher_id";
    public static final String SIGNATURE_KIND = "signature_kind";
    public static final String VERSION = "version";

    /**
     * ACP_DISPLAY_NAME "DN" and ACP_PUBLISHER_DISPLAY_NAME "PUBDN" are separate fields, and
     * ACP_NAME is "NM", distinct from the ACP_ keys ending in N.
     */
    public static final String ACP_DISPLAY_NAME = "DN";
    public static final String ACP_EXECUTABLE_NAME = "EN";
    public static final String ACP_INSTALL_LOCATION = "IL";
    public static final String ACP_NAME = "NM";
    public static final String ACP_PACKAGE_FAMILY_NAME = "PFAN";
    public static final String ACP_PACKAGE_FULL_NAME = "PFUN";
    public static final String ACP_PUBLISHER = "PUB";
    public static final String ACP_PUBLISHER_DISPLAY_NAME = "PUBDN";
    public static final String ACP_PUBLISHER_ID = "PUBID";
    public static final String ACP_SIGNATURE_KIND = "SK";
    public static final String ACP_VERSION = "VER";

}
