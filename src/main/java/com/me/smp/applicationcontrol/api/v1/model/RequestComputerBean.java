package com.me.smp.applicationcontrol.api.v1.model;

/**
 * A computer from which an application was requested, with the time and reason of the request.
 */
public class RequestComputerBean extends ComputerNameBean {

    private Long requestedTime;
    /**
     * Named requestReason, while ElevatedAppDataBean uses requestedReason, so values do not carry
     * between the two by matching property names.
     */
    private String requestReason;

    public Long getRequestedTime() {
        return requestedTime;
    }

    public void setRequestedTime(Long requestedTime) {
        this.requestedTime = requestedTime;
    }

    public String getRequestReason() {
        return requestReason;
    }

    public void setRequestReason(String requestReason) {
        this.requestReason = requestReason;
    }
}
