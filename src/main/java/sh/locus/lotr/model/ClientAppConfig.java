/*
 * Groups the three parts of a client's tracking configuration (location polling, sensor polling
 * and provider settings) as a mutable bean. PreferencesManager stores it as JSON under one key, so
 * all three are saved and read together, and a part left null comes back null.
 */
package sh.locus.lotr.model;

/**
 * The tracking settings a client gives its apps.
 */
public class ClientAppConfig {
    /**
     * Jackson names the property after the getter, so it appears in JSON as
     * userLocationPollingParam even though its type is LocationPollingParam.
     */
    private LocationPollingParam userLocationPollingParam;
    private SensorPollingParam sensorPollingParam;
    private LocationSetting locationSetting;

    public ClientAppConfig userLocationPollingParam(LocationPollingParam userLocationPollingParam) {
        this.userLocationPollingParam = userLocationPollingParam;
        return this;
    }

    public LocationPollingParam getUserLocationPollingParam() {
        return userLocationPollingParam;
    }

    public void setUserLocationPollingParam(LocationPollingParam userLocationPollingParam) {
        this.userLocationPollingParam = userLocationPollingParam;
    }

    public ClientAppConfig sensorPollingParam(SensorPollingParam sensorPollingParam) {
        this.sensorPollingParam = sensorPollingParam;
        return this;
    }

    public SensorPollingParam getSensorPollingParam() {
        return sensorPollingParam;
    }

    public void setSensorPollingParam(SensorPollingParam sensorPollingParam) {
        this.sensorPollingParam = sensorPollingParam;
    }

    public ClientAppConfig locationSetting(LocationSetting locationSetting) {
        this.locationSetting = locationSetting;
        return this;
    }

    public LocationSetting getLocationSetting() {
        return locationSetting;
    }

    public void setLocationSetting(LocationSetting locationSetting) {
        this.locationSetting = locationSetting;
    }
}
