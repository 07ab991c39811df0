package sh.locus.lotr.sdk.sync

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A queued file upload: filename is the local file the sync reads, filenameOnServer the name it is
 * uploaded under.
 */
abstract class FileUploadData(val clientId: String, val filenameOnServer: String, val filename: String)

/**
 * JsonProperty names on the constructor parameters let Jackson build this without a no-arg
 * constructor.
 */
class TaskFileUploadData(
    @JsonProperty("clientId") clientId: String,
    @JsonProperty("taskId") val taskId: String,
    @JsonProperty("filenameOnServer") filenameOnServer: String,
    @JsonProperty("filename") filename: String
) : FileUploadData(clientId, filenameOnServer, filename)

/**
 * Same as the task form, but keyed by tourId instead of taskId.
 */
class TourFileUploadData(
    @JsonProperty("clientId") clientId: String,
    @JsonProperty("tourId") val tourId: String,
    @JsonProperty("filenameOnServer") filenameOnServer: String,
    @JsonProperty("filename") filename: String
) : FileUploadData(clientId, filenameOnServer, filename)
