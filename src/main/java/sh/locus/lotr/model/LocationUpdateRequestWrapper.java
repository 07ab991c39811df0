/*
 * Pairs one Location with a battery level as a mutable bean whose chaining methods return this.
 * AndroidUtils.getBatteryStatus reads BATTERY_PROPERTY_CAPACITY as an Int that fits here, and the
 * box lets a missing level stay null.
 */
package sh.locus.lotr.model;

/**
 * A location update, with the battery level in percent.
 */
public class LocationUpdateRequestWrapper {
    private Location location;
    private Integer batteryStatus;

    public LocationUpdateRequestWrapper location(Location location) {
        this.location = location;
        return this;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public LocationUpdateRequestWrapper batteryStatus(Integer batteryStatus) {
        this.batteryStatus = batteryStatus;
        return this;
    }

    public Integer getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(Integer batteryStatus) {
        this.batteryStatus = batteryStatus;
    }
}
