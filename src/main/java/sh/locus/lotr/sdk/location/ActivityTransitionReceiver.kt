/*
 * Turns activity-recognition transition broadcasts into motion states for the SDK. onReceive
 * ignores null input, injects the publishers, and then keeps only the last transition event in the
 * result. It maps that event's activity type to a motion state and pushes the state onto
 * publishers.motionStates.
 */
package sh.locus.lotr.sdk.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import app.core.LotrSdkManagerImpl
import app.location.DeviceMotionInfo.MotionState
import app.location.LocationPublishers
import javax.inject.Inject

class ActivityTransitionReceiver : BroadcastReceiver() {

    @Inject
    lateinit var publishers: LocationPublishers

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        if (intent == null) return
        // Injection has to happen before publishers is read in the run block, because reading an
        // unset lateinit property throws.
        LotrSdkManagerImpl.getInstance(context).component.inject(this)
        ActivityTransitionResult
            .extractResult(intent)
            ?.transitionEvents
            ?.lastOrNull()
            ?.run {
                // Vehicle, bicycle, foot, walking and running map to MOVING and STILL maps to
                // STATIONARY; any other type yields null, so nothing is published.
                val motionInfo = when (activityType) {
                    // inmoving condition
                    DetectedActivity.IN_VEHICLE,
                    DetectedActivity.ON_BICYCLE,
                    DetectedActivity.ON_FOOT,
                    DetectedActivity.WALKING,
                    DetectedActivity.RUNNING -> MotionState.MOVING
                    // stopping condition
                    DetectedActivity.STILL -> MotionState.STATIONARY
                    else -> null
                }
                motionInfo?.let {
                    publishers.motionStates.onNext(it)
                }
            }
    }
}
