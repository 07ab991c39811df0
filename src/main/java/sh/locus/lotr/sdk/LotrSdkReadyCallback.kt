/*
 * Receives the outcome of SDK initialization: either authenticated, or an LotrSdkError.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.sdk.exception.LotrSdkError

interface LotrSdkReadyCallback {
    fun onAuthenticated()
    fun onError(error: LotrSdkError)
}
