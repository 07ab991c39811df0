/*
 * Unchecked exception with a fixed message and a public no-argument constructor.
 */
package sh.locus.lotr.sdk.exception

class NetworkAuthDataMissingException : RuntimeException("Network params not found")
