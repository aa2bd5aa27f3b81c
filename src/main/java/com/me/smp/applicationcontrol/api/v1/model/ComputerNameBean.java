/*
 * Plain holder for a computer's id, name, friendly name and platform id. It is filled by the
 * two-argument constructor or by setters, as during JSON binding.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped instead of failing the binding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComputerNameBean {

    private Long computerID;
    private String computerName;
    private String friendlyComputerName;
    private Integer platformID;

    /**
     * friendlyComputerName and platformID stay null until they are set.
     */
    public ComputerNameBean(Long computerID, String computerName){
        this.computerID = computerID;
        this.computerName = computerName;
    }

    public ComputerNameBean(){}

    public Long getComputerID() {
        return computerID;
    }

    public void setComputerID(Long computerID) {
        this.computerID = computerID;
    }

    public String getComputerName() {
        return computerName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public String getFriendlyComputerName() {
        return friendlyComputerName;
    }

    public void setFriendlyComputerName(String friendlyName) {
        this.friendlyComputerName = friendlyName;
    }

    public Integer getPlatformID() {
        return platformID;
    }

    public void setPlatformID(Integer platformID) {
        this.platformID = platformID;
    }
}
