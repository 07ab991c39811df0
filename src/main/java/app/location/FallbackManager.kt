/*
 * Switches the location provider to GOOGLE with a stored timestamp, and later switches it back to
 * SKYHOOK once more than an hour has passed. Both switches go through switchProvider, which writes
 * the changed config to preferences and emits the provider on providerChanges. The fallback
 * timestamp in preferences is the shared state: a nonzero value marks an active fallback, and zero
 * marks none.
 */
package app.location

import app.core.PreferencesManager
import javax.inject.Inject
import javax.inject.Singleton
import sh.locus.lotr.model.ClientAppConfig
import sh.locus.lotr.model.LocationProvider
import sh.locus.lotr.sdk.location.LocationProviderFallbackData

@Singleton
class FallbackManager @Inject constructor(
    private val preferencesManager: PreferencesManager,
    private val publishers: LocationPublishers
) {

    /**
     * The provider is set and persisted before it is published, so providerChanges subscribers
     * that read preferences see the new config; a null config throws instead of being created.
     */
    private fun switchProvider(clientAppConfig: ClientAppConfig?, newProvider: LocationProvider) {
        if (clientAppConfig == null) {
            throw RuntimeException("Can't switch location provider without config")
        }
        clientAppConfig.locationSetting.provider = newProvider
        preferencesManager.clientAppConfig = clientAppConfig
        publishers.providerChanges.onNext(newProvider)
    }

    fun switchToGoogleProvider() {
        switchProvider(preferencesManager.clientAppConfig, LocationProvider.GOOGLE)
        preferencesManager.locationProviderFallbackData = LocationProviderFallbackData(System.currentTimeMillis())
    }

    fun checkSkyhookFallback() {
        val config = preferencesManager.clientAppConfig
        val key = config?.locationSetting?.skyhookKey

        if (key.isNullOrEmpty()) {
            return
        }
        val fallbackData = preferencesManager.locationProviderFallbackData

        if (fallbackData != null && fallbackData.timestamp != 0L) {
            // Example: fallback at 10:00, check at 10:30 gives 1_800_000 ms and returns; a check
            // at 11:00:01 switches back and writes timestamp 0, so later calls do nothing until
            // the next switchToGoogleProvider.
            val duration = System.currentTimeMillis() - fallbackData.timestamp
            // Stay on the fallback provider for up to one hour.
            if (duration in 0L..3_600_000L) {
                return
            }
            switchProvider(config, LocationProvider.SKYHOOK)
            preferencesManager.locationProviderFallbackData = LocationProviderFallbackData(0L)
        }
    }
}
