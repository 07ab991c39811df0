/*
 * Mutable bean that chooses the location provider, GOOGLE or SKYHOOK, alongside a key and tiling
 * settings, each set by a chaining method or a setter; provider is null until set.
 */
package sh.locus.lotr.model;

/**
 * The location provider to use, and the Skyhook settings.
 */
public class LocationSetting {
    private LocationProvider provider;
    /**
     * A plain field beside provider; nothing here ties it to SKYHOOK being chosen, so it can be
     * set or left null with either provider.
     */
    private String skyhookKey;
    private SkyhookTilingSettings skyhookTilingSettings;

    public LocationSetting provider(LocationProvider provider) {
        this.provider = provider;
        return this;
    }

    public LocationProvider getProvider() {
        return provider;
    }

    public void setProvider(LocationProvider provider) {
        this.provider = provider;
    }

    public LocationSetting skyhookKey(String skyhookKey) {
        this.skyhookKey = skyhookKey;
        return this;
    }

    public String getSkyhookKey() {
        return skyhookKey;
    }

    public void setSkyhookKey(String skyhookKey) {
        this.skyhookKey = skyhookKey;
    }

    public LocationSetting skyhookTilingSettings(SkyhookTilingSettings skyhookTilingSettings) {
        this.skyhookTilingSettings = skyhookTilingSettings;
        return this;
    }

    public SkyhookTilingSettings getSkyhookTilingSettings() {
        return skyhookTilingSettings;
    }

    public void setSkyhookTilingSettings(SkyhookTilingSettings skyhookTilingSettings) {
        this.skyhookTilingSettings = skyhookTilingSettings;
    }
}
