/*
 * Holds the shared subjects that location components use to talk to each other. Being a singleton,
 * every injected holder emits to and observes the same streams. A PublishSubject keeps no past
 * items, so subscribers only receive items emitted after they subscribe.
 */
package app.location

import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import javax.inject.Singleton
import sh.locus.lotr.model.Location
import sh.locus.lotr.model.LocationProvider
import sh.locus.lotr.sdk.exception.LotrSdkError

@Singleton
class LocationPublishers @Inject constructor() {
    val locationUpdates: PublishSubject<Location> = PublishSubject.create()
    val errors: PublishSubject<LotrSdkError> = PublishSubject.create()
    val uploadedLocations: PublishSubject<Location> = PublishSubject.create()
    val providerChanges: PublishSubject<LocationProvider> = PublishSubject.create()
    val motionStates: PublishSubject<DeviceMotionInfo.MotionState> = PublishSubject.create()
}
