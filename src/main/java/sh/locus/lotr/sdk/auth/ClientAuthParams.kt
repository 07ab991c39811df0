/*
 * Client credentials sent as HTTP Basic auth of clientId:password, leaving the user id out.
 */
package sh.locus.lotr.sdk.auth

class ClientAuthParams(
    clientId: String,
    userId: String,
    private val password: String
) : AuthParams(clientId, userId) {

    override fun getAuthorizationHeader(): String {
        return "Basic ${base64Encode("$clientId:$password")}"
    }
}
