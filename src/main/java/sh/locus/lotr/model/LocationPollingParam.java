/*
 * Mutable bean for the rules that decide when a location is recorded, with chaining methods and
 * getters and setters. Only minTimeGap has a default; the other three stay null until set.
 */
package sh.locus.lotr.model;

/**
 * Rules for recording a location: time gaps in seconds, distances in metres.
 */
public class LocationPollingParam {
    /**
     * The 0 comes from the field initializer, so it holds for new objects and for JSON that omits
     * the property. An explicit null in JSON, or setMinTimeGap(null), replaces it.
     */
    private Integer minTimeGap = 0;
    private Integer minChange;
    private Integer maxTimeGap;
    private Integer leftDistance;

    public LocationPollingParam minTimeGap(Integer minTimeGap) {
        this.minTimeGap = minTimeGap;
        return this;
    }

    public Integer getMinTimeGap() {
        return minTimeGap;
    }

    public void setMinTimeGap(Integer minTimeGap) {
        this.minTimeGap = minTimeGap;
    }

    public LocationPollingParam minChange(Integer minChange) {
        this.minChange = minChange;
        return this;
    }

    public Integer getMinChange() {
        return minChange;
    }

    public void setMinChange(Integer minChange) {
        this.minChange = minChange;
    }

    public LocationPollingParam maxTimeGap(Integer maxTimeGap) {
        this.maxTimeGap = maxTimeGap;
        return this;
    }

    public Integer getMaxTimeGap() {
        return maxTimeGap;
    }

    public void setMaxTimeGap(Integer maxTimeGap) {
        this.maxTimeGap = maxTimeGap;
    }

    public LocationPollingParam leftDistance(Integer leftDistance) {
        this.leftDistance = leftDistance;
        return this;
    }

    public Integer getLeftDistance() {
        return leftDistance;
    }

    public void setLeftDistance(Integer leftDistance) {
        this.leftDistance = leftDistance;
    }
}
