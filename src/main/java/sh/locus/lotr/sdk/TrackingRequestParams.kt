/*
 * Holds the notification channel id, channel name and title string resource used for tracking, and
 * carries them between Android components as a Parcelable. Instances come only from Builder or
 * from a Parcel, since the primary constructor is private. Builder replaces any unset value with a
 * default. writeToParcel and the Parcel constructor must handle the three fields in the same
 * order.
 */
package sh.locus.lotr.sdk

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes

class TrackingRequestParams private constructor(
    val notificationChannelId: String,
    val notificationChannelName: String,
    @StringRes val notificationTitleText: Int
) : Parcelable {

    class Builder {
        private var notificationChannelId: String? = null
        private var notificationChannelName: String? = null
        @StringRes
        private var notificationTitleText: Int? = null

        fun setNotificationChannelId(notificationChannelId: String?) = apply { this.notificationChannelId = notificationChannelId }
        fun setNotificationChannelName(notificationChannelName: String?) = apply { this.notificationChannelName = notificationChannelName }
        fun setNotificationTitleText(@StringRes notificationTitleText: Int?) = apply { this.notificationTitleText = notificationTitleText }

        /**
         * Null or unset values fall back to defaults. For example, a Builder given only
         * setNotificationChannelId("x") yields ("x", "FleetTracking Channel",
         * R.string.title_tracking_notification).
         */
        fun build(): TrackingRequestParams {
            val notificationChannelId = notificationChannelId ?: DEFAULT_CHANNEL_ID
            val notificationChannelName = notificationChannelName ?: DEFAULT_CHANNEL_NAME
            @StringRes val notificationTitleText = notificationTitleText ?: R.string.title_tracking_notification
            return TrackingRequestParams(notificationChannelId, notificationChannelName, notificationTitleText)
        }
    }

    /**
     * Reads the fields in the order writeToParcel writes them. A null string read here becomes an
     * empty string, not the Builder default.
     */
    private constructor(parcel: Parcel) : this(
        notificationChannelId = parcel.readString() ?: "",
        notificationChannelName = parcel.readString() ?: "",
        notificationTitleText = parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(notificationChannelId)
        parcel.writeString(notificationChannelName)
        parcel.writeInt(notificationTitleText)
    }

    override fun describeContents() = 0

    companion object {

        private const val DEFAULT_CHANNEL_ID = "LocusTracking"
        private const val DEFAULT_CHANNEL_NAME = "FleetTracking Channel"

        @JvmField
        val CREATOR = object : Parcelable.Creator<TrackingRequestParams> {
            override fun createFromParcel(parcel: Parcel): TrackingRequestParams {
                return TrackingRequestParams(parcel)
            }

            override fun newArray(size: Int): Array<TrackingRequestParams?> {
                return arrayOfNulls(size)
            }
        }
    }
}
