/*
 * Holds a device motion state and maps it to the JSON key deviceMotionState on both the
 * constructor parameter and the getter, so Jackson reads and writes the same name.
 */
package app.location;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceMotionInfo {
    private MotionState state;

    public DeviceMotionInfo(@JsonProperty("deviceMotionState") MotionState state) {
        this.state = state;
    }

    @JsonProperty("deviceMotionState")
    public MotionState getState() {
        return state;
    }

    public enum MotionState {
        MOVING, STATIONARY, UNSET
    }
}
