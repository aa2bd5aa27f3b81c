package com.me.smp.applicationcontrol.api.v1.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of managed computers; empty when the lookup finds none or fails.
 */
public class ComputerNameListBean {

    /**
     * Starts empty, so getComputers returns an empty list, not null, unless setComputers is given
     * null.
     */
    private List<ComputerNameBean> computers = new ArrayList<>();

    public List<ComputerNameBean> getComputers() {
        return computers;
    }

    public void setComputers(List<ComputerNameBean> computers) {
        this.computers = computers;
    }
}
