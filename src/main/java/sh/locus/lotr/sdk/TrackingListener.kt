/*
 * Callbacks for reporting new locations, location errors and locations that have been uploaded.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.sdk.exception.LotrSdkError

interface TrackingListener {
    fun onLocationUpdated(location: LocusLocation)
    fun onLocationError(lotrSdkError: LotrSdkError)
    fun onLocationUploaded(location: LocusLocation)
}
