package sh.locus.lotr.sdk.exception

/**
 * Error wrapper for failures inside the SDK.
 * Holds a message, a specific error [Code] and optionally the original [Throwable].
 */
class LotrSdkError internal constructor(
    val message: String,
    val code: Code,
    val throwable: Throwable? = null
) {

    /**
     * Keeps the cause; a throwable with a null message yields an empty message, never null.
     */
    internal constructor(throwable: Throwable, code: Code) : this(
        message = throwable.message ?: "",
        code = code,
        throwable = throwable
    )

    /**
     * Categories of SDK failure, read by callers to decide how to react to an error.
     */
    enum class Code {
        BAD_AUTH,
        SERVER_ERROR,
        ACTIVITY_RECOGNITION_FAILURE,
        RESOLVABLE_API_EXCEPTION,
        FUSED_LOCATION_SETTING_ERROR,
        MISSING_PERMISSIONS,
        FUSED_LOCATION_NOT_AVAILABLE,
        SKYHOOK_LOCATION_NOT_AVAILABLE,
        SYNC_ERROR
    }
}
