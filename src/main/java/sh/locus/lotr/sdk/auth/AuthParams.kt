/*
 * Base for client and user credentials; each subclass builds its own Authorization header.
 */
package sh.locus.lotr.sdk.auth

import android.util.Base64

abstract class AuthParams(
    val clientId: String,
    val userId: String
) {
    val combinedUserId
        get() = "$clientId/$userId"

    abstract fun getAuthorizationHeader(): String

    fun base64Encode(token: String) = Base64.encodeToString(
        token.toByteArray(Charsets.UTF_8),
        Base64.NO_WRAP
    )

    companion object {
        // Reverses combinedUserId: "c1/u1" gives ["c1", "u1"], but a slash inside either id yields
        // extra parts.
        fun splitUserId(combinedUserId: String): List<String> {
            return combinedUserId.split('/')
        }
    }
}
