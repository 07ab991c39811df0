/*
 * Carries three tiling limits with defaults of 1000 metres per edge, 1 region and 20 percent of
 * free space. Each limit has a bean getter and setter plus a fluent method that returns this for
 * chaining. Values are stored unchecked, so a null, a zero or a percent above 100 passes through
 * unchanged.
 */
package sh.locus.lotr.model;

/**
 * How much offline tile data Skyhook may keep: edge length in metres, number of regions, and the percent of free space it may use.
 */
public class SkyhookTilingSettings {
    private Integer edgeLength = 1000;
    private Integer numberOfRegions = 1;
    /**
     * This is a percent, so the default of 20 allows a fifth of the free space; with 500 MB free,
     * that is 100 MB.
     */
    private Integer percentFreeSpaceLimit = 20;

    public SkyhookTilingSettings edgeLength(Integer edgeLength) {
        this.edgeLength = edgeLength;
        return this;
    }

    public Integer getEdgeLength() {
        return edgeLength;
    }

    public void setEdgeLength(Integer edgeLength) {
        this.edgeLength = edgeLength;
    }

    public SkyhookTilingSettings numberOfRegions(Integer numberOfRegions) {
        this.numberOfRegions = numberOfRegions;
        return this;
    }

    public Integer getNumberOfRegions() {
        return numberOfRegions;
    }

    public void setNumberOfRegions(Integer numberOfRegions) {
        this.numberOfRegions = numberOfRegions;
    }

    public SkyhookTilingSettings percentFreeSpaceLimit(Integer percentFreeSpaceLimit) {
        this.percentFreeSpaceLimit = percentFreeSpaceLimit;
        return this;
    }

    public Integer getPercentFreeSpaceLimit() {
        return percentFreeSpaceLimit;
    }

    public void setPercentFreeSpaceLimit(Integer percentFreeSpaceLimit) {
        this.percentFreeSpaceLimit = percentFreeSpaceLimit;
    }
}
