package sh.locus.lotr.sdk

/**
 * Possible values:
 * NOT_INITIALIZED -  The LOTR SDK isn't instantiated yet.
 * AUTHENTICATED - LOTR SDK instantiated and is logged in.
 * TRACKING - LOTR SDK is logged in, and tracking is launched
 */
enum class LocusLotrSdkState {
    NOT_INITIALIZED,
    AUTHENTICATED,
    TRACKING
}
