/*
 * Declares a suspending token source, so an implementation may fetch the token without blocking.
 */
package sh.locus.lotr.sdk

interface CredentialsProvider {
    suspend fun getToken(): String
}
