package com.me.smp.applicationcontrol.api.v1.model;

/**
 * Result type of the executable upload to the repository. The upload never produces one, so the
 * bean carries no data.
 */
public class CustomRuleBean {
}
