/*
 * Checks under Robolectric that device info starts from the running device's Build.MODEL, and that
 * updateDeviceInfo replaces the id, id type and model the SDK reports afterwards. It also checks
 * that neither call moves the SDK out of NOT_INITIALIZED, so device info can be set before any
 * user is initialised.
 */
package sh.locus.lotr.sdk

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.locus.lotr.model.DeviceInfo

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    private val app = TestHost.start()

    @Test
    fun deviceInfoIsReadFromTheDeviceUntilAnAppSetsIt() {
        assertEquals(LocusLotrSdkState.NOT_INITIALIZED, LocusLotrSdk.getSdkState())
        assertEquals(Build.MODEL, LocusLotrSdk.getDeviceInfo(app).model)
        LocusLotrSdk.updateDeviceInfo(app, DeviceInfo().deviceId("device-7").deviceIdType("IMEI").model("Rugged 5"))

        val deviceInfo = LocusLotrSdk.getDeviceInfo(app)
        assertEquals("device-7", deviceInfo.deviceId)
        assertEquals("IMEI", deviceInfo.deviceIdType)
        assertEquals("Rugged 5", deviceInfo.model)
        assertEquals(LocusLotrSdkState.NOT_INITIALIZED, LocusLotrSdk.getSdkState())
    }
}
