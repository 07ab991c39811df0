/*
 * Holds three GPS timing values with defaults, readable and writable either through bean getters
 * and setters or through fluent methods that return the same instance. The fluent methods let
 * calls chain, as in new SensorPollingParam().quickGpsPollingInterval(5).gpsMaxWaitTime(20). No
 * method checks its argument, so a null, a zero or a slow interval shorter than the quick one is
 * stored as given.
 */
package sh.locus.lotr.model;

/**
 * Location polling intervals, in seconds.
 */
public class SensorPollingParam {
    /**
     * The default of 10 seconds is a sixth of the slow default of 60, and the wait time of 30
     * falls between the two.
     */
    private Integer quickGpsPollingInterval = 10;
    private Integer slowGpsPollingInterval = 60;
    private Integer gpsMaxWaitTime = 30;

    public SensorPollingParam quickGpsPollingInterval(Integer quickGpsPollingInterval) {
        this.quickGpsPollingInterval = quickGpsPollingInterval;
        return this;
    }

    public Integer getQuickGpsPollingInterval() {
        return quickGpsPollingInterval;
    }

    public void setQuickGpsPollingInterval(Integer quickGpsPollingInterval) {
        this.quickGpsPollingInterval = quickGpsPollingInterval;
    }

    public SensorPollingParam slowGpsPollingInterval(Integer slowGpsPollingInterval) {
        this.slowGpsPollingInterval = slowGpsPollingInterval;
        return this;
    }

    public Integer getSlowGpsPollingInterval() {
        return slowGpsPollingInterval;
    }

    public void setSlowGpsPollingInterval(Integer slowGpsPollingInterval) {
        this.slowGpsPollingInterval = slowGpsPollingInterval;
    }

    public SensorPollingParam gpsMaxWaitTime(Integer gpsMaxWaitTime) {
        this.gpsMaxWaitTime = gpsMaxWaitTime;
        return this;
    }

    public Integer getGpsMaxWaitTime() {
        return gpsMaxWaitTime;
    }

    public void setGpsMaxWaitTime(Integer gpsMaxWaitTime) {
        this.gpsMaxWaitTime = gpsMaxWaitTime;
    }
}
