package sh.locus.lotr.sdk.logging

import androidx.annotation.Keep

/** Types of error or informational log events */
@Keep
enum class LotrSdkEventType {
  /**
   * Kept for reflection-based lookup, so renaming entries may break callers.
   */
  VERBOSE,
  ERROR,
  WARNING,
  PASSWORD_EXPIRED,
  AUTH_FAILURE
}
