package com.me.smp.applicationcontrol.core.constants;

/**
 * Error codes of the Application Control REST API, passed to DCAPIException next to the
 * host's common codes.
 */
public class AppCtrlAPIErrorCodes {

    /** A custom rule for the same vendor, product, executable or file hash already exists. */
    public static final long CUSTOM_RULE_DATA_ALREADY_PRESENT = 20001L;
}
