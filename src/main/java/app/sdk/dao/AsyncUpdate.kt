package app.sdk.dao

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.fasterxml.jackson.annotation.JsonIgnore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import sh.locus.lotr.model.BulkUpdate

/**
 * The indices back the DAO's filter on type with ordering by createdOn, and its count by entityId.
 */
@Entity(indices = [Index(value = ["type", "createdOn"]), Index(value = ["entityId"])])
class AsyncUpdate(
    val type: Int,
    val url: String,
    val entityId: String?,
    val payload: String,
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val createdOn: Long = System.currentTimeMillis()
) {

    @JsonIgnore
    fun toBulkUpdate(): BulkUpdate {
        // id and messageId both take the UTC time of conversion, not createdOn. Rows converted
        // within the same millisecond therefore share an id.
        val timestamp = timestampFormat.format(Date())
        return BulkUpdate()
            .updateType(toBulkUpdateType(type))
            .url(url)
            .payload(payload)
            .id(timestamp)
            .messageId(timestamp)
    }

    companion object {

        private val timestampFormat: SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'", Locale.ENGLISH).apply {
                // The '+00:00' suffix is literal text, and it is correct only because the
                // formatter's zone is set to UTC here.
                timeZone = TimeZone.getTimeZone("UTC")
            }
    }

}
