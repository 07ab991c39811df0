/*
 * Collects a snapshot of device state and queues it for upload as a JSON request. The state covers
 * stored preferences, Wi-Fi state, this app's data usage, carrier name and signal, location mode
 * and mobile-data state. logSettings copies every preference into a mutable map, and the two
 * collectors add their keys to that same map. It then builds an AppSettingsLogRequest and inserts
 * it into the async update table instead of sending it. When no user is stored, nothing happens.
 */
package app.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.net.wifi.WifiManager
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.TelephonyManager
import app.core.AndroidUtils
import app.core.ApiUrls
import app.core.JsonParser
import app.core.PreferencesManager
import app.logging.LotrSdkLogger
import app.sdk.dao.AsyncUpdate
import app.sdk.dao.AsyncUpdateDao
import java.util.Date
import javax.inject.Inject
import sh.locus.lotr.model.AppSettingsLogRequest

class SettingsLogger @Inject constructor(private val appContext: Context,
                                         private val asyncUpdateDao: AsyncUpdateDao,
                                         private val preferencesManager: PreferencesManager,
                                         private val jsonParser: JsonParser) {

    /**
     * Supplicant state and SSID are added only when connection info is non-null. The byte counts
     * come from TrafficStats for this app's uid, so they cover all of the app's traffic, not only
     * Wi-Fi.
     */
    @SuppressLint("WifiManagerPotentialLeak")
    private fun collectWifiState(
        context: Context,
        allPrefs: MutableMap<String, Any?>
    ) {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

        allPrefs["wifiStatus"] = wifiManager.isWifiEnabled

        wifiManager.connectionInfo?.let {
            allPrefs["wifiSupplicantState"] = it.supplicantState.toString()
            allPrefs["wifiSSID"] = it.ssid
        }

        allPrefs["dataUsageReceived"] = formatDataUsage(TrafficStats.getUidRxBytes(context.applicationInfo.uid))
        allPrefs["dataUsageSent"] = formatDataUsage(TrafficStats.getUidTxBytes(context.applicationInfo.uid))
    }

    private fun formatDataUsage(bytes: Long): String {
        // 2 shl 19 equals 1048576, so 5242880 bytes gives "5.00 MB". String.format uses the
        // default locale, so the decimal separator can vary by device.
        return String.format("%.2f MB", bytes.toFloat() / (2 shl 19)) // 1024*1024
    }

    @SuppressLint("MissingPermission")
    private fun collectCarrierInfo(context: Context, allPrefs: MutableMap<String, Any?>) {
        // Returns without adding keys when the telephony service is null. When the network
        // operator name is blank, the SIM operator name is used.
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return
        allPrefs["carrierOperatorName"] = telephonyManager.networkOperatorName.takeIf { it.isNotBlank() }
                ?: telephonyManager.simOperatorName

        // Cell info is read only with fine location permission. Without it, the signal key is left
        // out of the map.
        if (AndroidUtils.FeatureFlags.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            var signalStrength = 0
            // Takes the dBm of the first GSM, CDMA or LTE cell and stops. Other cell types are
            // skipped, and when none match, 0 is stored.
            for (info in telephonyManager.allCellInfo) {
                if (info is CellInfoGsm) {
                    signalStrength = info.cellSignalStrength.dbm
                    break
                } else if (info is CellInfoCdma) {
                    signalStrength = info.cellSignalStrength.dbm
                    break
                } else if (info is CellInfoLte) {
                    signalStrength = info.cellSignalStrength.dbm
                    break
                }
            }
            allPrefs["carrierSignalStrength"] = signalStrength
        }
    }

    /**
     * On devices where the flag holds, a disabled master switch gives off. Otherwise the order of
     * the when decides. GPS plus network gives high accuracy whatever passive is. Network plus
     * passive without GPS gives battery saving. A SecurityException also yields off.
     */
    private fun currentLocationMode(context: Context) =
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).let { locationManager ->
            if (AndroidUtils.FeatureFlags.isLocationModeSupported() && !locationManager.isLocationEnabled) {
                "LOCATION_MODE_OFF"
            } else try {
                val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                val isPassiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)
                when {
                    isGpsEnabled && isNetworkEnabled -> "LOCATION_MODE_HIGH_ACCURACY"
                    isNetworkEnabled && isPassiveEnabled -> "LOCATION_MODE_BATTERY_SAVING"
                    isGpsEnabled && isPassiveEnabled -> "LOCATION_MODE_SENSORS_ONLY"
                    else -> "LOCATION_MODE_OFF"
                }
            } catch (e: SecurityException) {
                "LOCATION_MODE_OFF"
            }
        }

    private fun isMobileDataEnabled(context: Context): Boolean {
        // When the flag says to skip the check, mobile data is reported as enabled.
        if(AndroidUtils.FeatureFlags.shouldSkipMobileDataCheck()) return true
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return try {
            // Any reflection failure falls back to the global setting. A missing setting defaults
            // to 1, so it reads as enabled.
            val method = connectivityManager.javaClass.getDeclaredMethod("getMobileDataEnabled")
            method.isAccessible = true
            method.invoke(connectivityManager) as Boolean
        } catch (e: Exception) {
            // reflection failed, read the global setting instead
            android.provider.Settings.Global.getInt(context.contentResolver, "mobile_data", 1) == 1
        }
    }

    fun logSettings() {
        // The upload URL needs the user's client and user IDs, so no log is queued without a user.
        preferencesManager.getUser()?.let { user ->
            val allPrefs = preferencesManager.allPreferences()

            // Each collector has its own try, so a failure in one keeps the other's keys and still
            // lets the request be built.
            try {
                collectWifiState(appContext, allPrefs)
            } catch (e: Exception) {
                LotrSdkLogger.logError(e, "SettingsLogger - logSettings - collectConnectionState")
            }

            try {
                collectCarrierInfo(appContext, allPrefs)
            } catch (e: Exception) {
                LotrSdkLogger.logError(e, "SettingsLogger - logSettings - collectCarrierInfo")
            }

            // The unsent count is read before this entry is inserted, so it does not include it. A
            // missing last location becomes Date(0).
            val request = AppSettingsLogRequest()
                    .createdOn(Date())
                    .appVersion(20)
                    .locationMode(currentLocationMode(appContext))
                    .mobileData(isMobileDataEnabled(appContext))
                    .unsentCount(asyncUpdateDao.getCount())
                    .locationLastCapturedOn(Date(preferencesManager.getLastLocation()?.timestamp ?: 0))
                    .settings(jsonParser.toSettings(allPrefs))
            asyncUpdateDao.insert(AsyncUpdate(6, ApiUrls.userAppSettingsLogUrl(user.clientId, user.userId),
                    null, payload = jsonParser.toJson(request)))
        }
    }

}
