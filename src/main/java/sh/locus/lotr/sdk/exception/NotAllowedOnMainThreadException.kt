/*
 * Illegal-state exception with a fixed message about main-thread use.
 */
package sh.locus.lotr.sdk.exception

class NotAllowedOnMainThreadException : IllegalStateException("This method should not be called on the main thread")
