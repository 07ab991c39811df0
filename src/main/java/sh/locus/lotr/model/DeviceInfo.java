/*
 * A mutable bean describing the device: five string fields, each set by a chaining method that
 * returns this or by a setter. DeviceInfoProvider.get builds one by chaining those methods,
 * putting the ANDROID_ID value in deviceId and the text ANDROID_ID in deviceIdType.
 * PreferencesManager stores one an app set as JSON.
 */
package sh.locus.lotr.model;

/**
 * The device the SDK runs on, as sent to the server and in the request headers.
 */
public class DeviceInfo {
    private String deviceId;
    private String deviceIdType;
    private String manufacturer;
    private String model;
    /**
     * Holds Build.VERSION.RELEASE text, such as "14", not the numeric API level.
     */
    private String osVersion;

    public DeviceInfo deviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public DeviceInfo deviceIdType(String deviceIdType) {
        this.deviceIdType = deviceIdType;
        return this;
    }

    public String getDeviceIdType() {
        return deviceIdType;
    }

    public void setDeviceIdType(String deviceIdType) {
        this.deviceIdType = deviceIdType;
    }

    public DeviceInfo manufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        return this;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public DeviceInfo model(String model) {
        this.model = model;
        return this;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public DeviceInfo osVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
}
