/*
 * Client and user ids with no password; its header method returns an empty string.
 */
package sh.locus.lotr.sdk.auth

class TokenAuthParams(
    clientId: String,
    userId: String
) : AuthParams(clientId, userId) {

    override fun getAuthorizationHeader(): String {
        return ""
    }
}
