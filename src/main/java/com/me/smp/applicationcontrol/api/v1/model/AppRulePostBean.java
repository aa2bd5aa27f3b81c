package com.me.smp.applicationcontrol.api.v1.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules of one rule type added to or removed from an app group. Added rules name repository
 * entries (verified and unverified ids, folder paths, each also in a child-elevation-restricted
 * form, and publisher names for the advanced store app type); removed rules name existing rule
 * ids. Every list starts empty and is handed out as is, so callers may change it in place.
 * The request body fills the lists through the fields, the rule type through the constructor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class AppRulePostBean {

    private Integer appRuleType;
    private List<Long> appRuleIDs = new ArrayList<>();
    private List<Long> verifiedAppRepoIDs = new ArrayList<>();
    private List<Long> unVerifiedAppRepoIDs = new ArrayList<>();
    private List<String> folderPaths = new ArrayList<>();
    private List<Long> childElevationRestrictedVerifiedApps = new ArrayList<>();
    private List<Long> childElevationRestrictedUnVerifiedApps = new ArrayList<>();
    private List<String> childElevationRestrictedFolderPaths = new ArrayList<>();
    private List<String> publisherNames = new ArrayList<>();

    /**
     * With no appRuleType in the body the type is null. List fields absent from the body keep
     * their empty ArrayList.
     */
    @JsonCreator
    public AppRulePostBean(@JsonProperty("appRuleType") Integer appRuleType) {
        this.appRuleType = appRuleType;
    }

    /**
     * Number of repository entries to add: ids and folder paths, child-elevation-restricted ones
     * included. Publisher names are not counted, they are turned into unverified ids first.
     */
    public int fetchSizeOfAllRepoIDs() {
        // appRuleIDs is not counted, since those are removals. Example: 2 verified ids, 1 folder
        // path and 1 child-restricted unverified id give 4.
        return sizeOf(this.verifiedAppRepoIDs) + sizeOf(this.unVerifiedAppRepoIDs) + sizeOf(this.folderPaths)
                + sizeOf(this.childElevationRestrictedVerifiedApps) + sizeOf(this.childElevationRestrictedUnVerifiedApps)
                + sizeOf(this.childElevationRestrictedFolderPaths);
    }

    /**
     * A list the body sets to null counts as 0 here, but its getter then returns null.
     */
    private static int sizeOf(List<?> list) {
        return list != null ? list.size() : 0;
    }

    public Integer getAppRuleType() {
        return appRuleType;
    }

    public List<Long> getAppRuleIDs() {
        return appRuleIDs;
    }

    public List<Long> getVerifiedAppRepoIDs() {
        return verifiedAppRepoIDs;
    }

    public List<Long> getUnVerifiedAppRepoIDs() {
        return unVerifiedAppRepoIDs;
    }

    public List<String> getFolderPaths() {
        return folderPaths;
    }

    public List<Long> getChildElevationRestrictedVerifiedApps() {
        return childElevationRestrictedVerifiedApps;
    }

    public List<Long> getChildElevationRestrictedUnVerifiedApps() {
        return childElevationRestrictedUnVerifiedApps;
    }

    public List<String> getChildElevationRestrictedFolderPaths() {
        return childElevationRestrictedFolderPaths;
    }

    public List<String> getPublisherNames() {
        return publisherNames;
    }
}
