/*
 * Publishes SDK log events through one shared hot subject: each log method wraps its input in a
 * LotrSdkEvent and pushes it to every current subscriber. Because a PublishSubject replays
 * nothing, observers receive only events emitted after they subscribe.
 */
package app.logging

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import kotlin.jvm.JvmStatic
import sh.locus.lotr.sdk.logging.LotrSdkEvent
import sh.locus.lotr.sdk.logging.LotrSdkEventType

object LotrSdkLogger {
    private val events = PublishSubject.create<LotrSdkEvent>()
    
    @JvmStatic
    fun observeEvents(): Observable<LotrSdkEvent> = events
    
    /**
     * Defaults to VERBOSE when no level is given.
     */
    fun log(message: String, level: LotrSdkEventType = LotrSdkEventType.VERBOSE) {
        events.onNext(LotrSdkEvent(level, message))
    }
    
    fun logError(throwable: Throwable, message: String = "") {
        events.onNext(LotrSdkEvent(LotrSdkEventType.ERROR, message, throwable))
    }
    
    fun logPasswordExpired() {
        events.onNext(LotrSdkEvent(
            LotrSdkEventType.PASSWORD_EXPIRED,
            "Change password and provide the new password to the SDK"
        ))
    }
    
    /**
     * Raised by the HTTP client for any 401 whose error code is not the password-expired one.
     */
    fun logAuthFailure() {
        events.onNext(LotrSdkEvent(
            LotrSdkEventType.AUTH_FAILURE,
            "Provide the correct password to the SDK"
        ))
    }
}
