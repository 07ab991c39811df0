package sh.locus.lotr.sdk.network

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import sh.locus.lotr.model.DeviceInfo

/**
 * What every request needs: the auth header for basic auth (empty for token auth, where the
 * CredentialsProvider gives the token), the combined user id and the device's headers.
 */
class ContextParams(
    @JsonProperty("authKey") var authKey: String,
    @JsonProperty("combinedUserId") var combinedUserId: String,
    @JsonProperty("useCredentialsProviderForAuth") val isUseCredentialsProviderForAuth: Boolean
) {
    /**
     * Basic auth: authKey carries the header and the flag is false.
     */
    constructor(authKey: String, combinedUserId: String) : this(authKey, combinedUserId, false)

    constructor(combinedUserId: String) : this("", combinedUserId, true)

    var deviceInfo: DeviceInfo? = null

    /**
     * Nulls print as the text null, for example "null null; Android null" when deviceInfo is
     * unset.
     */
    @get:JsonIgnore
    val userAgent: String
        get() = "${deviceInfo?.manufacturer} ${deviceInfo?.model}; Android ${deviceInfo?.osVersion}"

    /**
     * An empty string, never null, when deviceInfo or its id is missing.
     */
    @get:JsonIgnore
    val deviceId: String
        get() = deviceInfo?.deviceId.orEmpty()

    @get:JsonIgnore
    val deviceIdType: String
        get() = deviceInfo?.deviceIdType.orEmpty()
}
