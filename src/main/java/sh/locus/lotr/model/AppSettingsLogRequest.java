/*
 * Holds one app settings log entry as a mutable bean. Each fluent method stores its argument and
 * returns this, so a request can be built in one chain, and the get/set pairs give a JSON mapper
 * such as Jackson the properties it reads and writes. Every field is a boxed type left null until
 * set, so an entry can carry any subset of them.
 */
package sh.locus.lotr.model;

import java.util.Date;
import java.util.Map;

/**
 * A snapshot of the app's settings and the device state.
 */
public class AppSettingsLogRequest {
    /**
     * Time the entry was made, kept apart from locationLastCapturedOn.
     */
    private Date createdOn;
    private Integer appVersion;
    private String locationMode;
    private Boolean mobileData;
    /**
     * Boxed, so an unset count stays null rather than reading as zero.
     */
    private Integer unsentCount;
    private Date locationLastCapturedOn;
    /**
     * Flat string map. JsonParser.toSettings fits richer values into it by keeping strings as they
     * are and writing anything else as JSON, so a setting of 5 becomes the string "5" and a list
     * [1, 2] becomes "[1,2]".
     */
    private Map<String, String> settings;

    public AppSettingsLogRequest createdOn(Date createdOn) {
        this.createdOn = createdOn;
        return this;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public AppSettingsLogRequest appVersion(Integer appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public Integer getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(Integer appVersion) {
        this.appVersion = appVersion;
    }

    public AppSettingsLogRequest locationMode(String locationMode) {
        this.locationMode = locationMode;
        return this;
    }

    public String getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(String locationMode) {
        this.locationMode = locationMode;
    }

    public AppSettingsLogRequest mobileData(Boolean mobileData) {
        this.mobileData = mobileData;
        return this;
    }

    public Boolean getMobileData() {
        return mobileData;
    }

    public void setMobileData(Boolean mobileData) {
        this.mobileData = mobileData;
    }

    public AppSettingsLogRequest unsentCount(Integer unsentCount) {
        this.unsentCount = unsentCount;
        return this;
    }

    public Integer getUnsentCount() {
        return unsentCount;
    }

    public void setUnsentCount(Integer unsentCount) {
        this.unsentCount = unsentCount;
    }

    public AppSettingsLogRequest locationLastCapturedOn(Date locationLastCapturedOn) {
        this.locationLastCapturedOn = locationLastCapturedOn;
        return this;
    }

    public Date getLocationLastCapturedOn() {
        return locationLastCapturedOn;
    }

    public void setLocationLastCapturedOn(Date locationLastCapturedOn) {
        this.locationLastCapturedOn = locationLastCapturedOn;
    }

    /**
     * Stores the map passed in, not a copy, so later changes to that map show up here.
     */
    public AppSettingsLogRequest settings(Map<String, String> settings) {
        this.settings = settings;
        return this;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, String> settings) {
        this.settings = settings;
    }
}
