/*
 * User credentials sent as HTTP Basic auth, using "clientId/userId" as the username with the
 * password.
 */
package sh.locus.lotr.sdk.auth

class UserAuthParams(
    clientId: String,
    userId: String,
    private val password: String
) : AuthParams(clientId, userId) {

    override fun getAuthorizationHeader(): String {
        return "Basic ${base64Encode("$combinedUserId:$password")}"
    }
}
