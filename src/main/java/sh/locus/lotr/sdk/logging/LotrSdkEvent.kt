/*
 * Holds one SDK log event: its type, its message and an optional throwable.
 */
package sh.locus.lotr.sdk.logging

import androidx.annotation.Keep

@Keep
class LotrSdkEvent(
  val type: LotrSdkEventType, val message: String, val throwable: Throwable? = null
)
