/*
 * Wraps one DeviceInfo, such as DeviceInfoProvider.get returns, as the only property of the
 * request body; it stays null until set.
 */
package sh.locus.lotr.model;

/**
 * Body of the SDK initialization call.
 */
public class SdkInitRequest {
    private DeviceInfo deviceInfo;

    public SdkInitRequest deviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        return this;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
