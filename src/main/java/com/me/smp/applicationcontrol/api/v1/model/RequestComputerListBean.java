/*
 * Starts with an empty ArrayList, so an untouched bean gives an empty list, not null; setComputers
 * may still store null.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The computers that requested one application.
 */
public class RequestComputerListBean {

    private List<RequestComputerBean> computers = new ArrayList<>();

    public List<RequestComputerBean> getComputers() {
        return computers;
    }

    public void setComputers(List<RequestComputerBean> computers) {
        this.computers = computers;
    }
}
