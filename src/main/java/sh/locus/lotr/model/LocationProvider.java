package sh.locus.lotr.model;

/**
 * The source of location fixes.
 */
public enum LocationProvider {
    /**
     * LocationSetting holds one of these, or null when unset.
     */
    GOOGLE,
    SKYHOOK
}
