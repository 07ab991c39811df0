/*
 * Security exception that carries the array of permissions found missing.
 */
package sh.locus.lotr.sdk.exception

class MissingPermissionsException internal constructor(
    val missingPermissions: Array<String>
) :
    SecurityException("Permissions not granted")
