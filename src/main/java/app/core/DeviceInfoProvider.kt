/*
 * Supplies the DeviceInfo sent for this device: one already stored in the preferences wins, and
 * only when none is stored does get build one from ANDROID_ID, manufacturer, model and OS release.
 */
package app.core

import android.content.Context
import android.os.Build
import android.provider.Settings
import sh.locus.lotr.model.DeviceInfo

/**
 * The DeviceInfo an app set, or else the one read from the device.
 */
class DeviceInfoProvider(private val context: Context, private val preferencesManager: PreferencesManager) {

    /**
     * Builds a fresh object on each call and does not store it, so set is the only way a value is
     * kept.
     */
    fun get(): DeviceInfo = preferencesManager.deviceInfo ?: DeviceInfo()
        .deviceId(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
        .deviceIdType("ANDROID_ID")
        .manufacturer(Build.MANUFACTURER)
        .model(Build.MODEL)
        .osVersion(Build.VERSION.RELEASE)

    fun set(deviceInfo: DeviceInfo) {
        preferencesManager.deviceInfo = deviceInfo
    }
}
