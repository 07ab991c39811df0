/*
 * Listener for the outcome of a logout call, told of either success or failure.
 */
package sh.locus.lotr.sdk

interface LogoutStatusListener {
    fun onSuccess()

    fun onFailure()
}
