package com.me.smp.applicationcontrol.api.v1.model;

/**
 * Answer to a temporary access create or update: the policy id, the access code (none when the
 * policy is sent to the agent) and whether it reached the agent.
 */
public class TACreatedBean {

    /**
     * Both ids and the code are boxed or reference types, so an unset one stays null rather than
     * taking a default such as 0.
     */
    private Long policyID;
    private String accessCode;
    private String deploymentType;

    public Long getPolicyID() {
        return policyID;
    }

    public void setPolicyID(Long policyID) {
        this.policyID = policyID;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public String getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(String deploymentType) {
        this.deploymentType = deploymentType;
    }
}
