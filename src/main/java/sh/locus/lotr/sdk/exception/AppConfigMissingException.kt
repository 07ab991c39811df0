/*
 * Unchecked exception with a fixed message, constructible only inside the SDK module.
 */
package sh.locus.lotr.sdk.exception

class AppConfigMissingException internal constructor() :
    RuntimeException("Client app config not found")
