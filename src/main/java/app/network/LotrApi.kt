/*
 * Declares the Retrofit endpoints used by the SDK. Each one is a POST whose URL is built from a
 * client id plus a user, task or tour id, all passed as path segments. Retrofit generates the
 * implementation and wraps each call in an RxJava type.
 */
package app.network

import io.reactivex.Completable
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import sh.locus.lotr.model.BulkUpdates
import sh.locus.lotr.model.FileUploadResponse
import sh.locus.lotr.model.SdkInitRequest
import sh.locus.lotr.model.SdkInitializationResponse
import sh.locus.lotr.model.User
import sh.locus.lotr.model.UserStatus

interface LotrApi {
    /**
     * The Observable emits the parsed init response, or errors on a non-2xx status or an I/O
     * failure.
     */
    @POST("client/{clientId}/user/{userId}/sdkInitData")
    fun postSdkInitData(
        @Path("clientId") clientId: String,
        @Path("userId") userId: String,
        @Body requestBody: SdkInitRequest
    ): Observable<SdkInitializationResponse>

    /**
     * A Completable ignores the response body and only signals success or error.
     */
    @POST("client/{clientId}/user/{userId}/bulk")
    fun postBulkUpdates(
        @Path("clientId") clientId: String,
        @Path("userId") userId: String,
        @Body bulkUpdates: BulkUpdates
    ): Completable

    /**
     * The file name goes into the URL path and the part carries the content. Because the part is a
     * MultipartBody.Part, the annotation needs no part name.
     */
    @Multipart
    @POST("client/{clientId}/task/{taskId}/file/{fileName}")
    fun uploadTaskFile(
        @Path("clientId") clientId: String,
        @Path("taskId") taskId: String,
        @Path("fileName") fileName: String,
        @Part file: MultipartBody.Part
    ): Observable<FileUploadResponse>

    /**
     * Same shape as the task upload, but the file is attached to a tour.
     */
    @Multipart
    @POST("client/{clientId}/tour/{tourId}/file/{fileName}")
    fun uploadTourFile(
        @Path("clientId") clientId: String,
        @Path("tourId") tourId: String,
        @Path("fileName") fileName: String,
        @Part file: MultipartBody.Part
    ): Observable<FileUploadResponse>

    /**
     * The leading slash makes Retrofit resolve this path from the host root rather than under the
     * base URL's path.
     */
    @POST("/v1/client/{clientId}/user/{userId}/status")
    fun updateUserStatus(
        @Path("clientId") clientId: String,
        @Path("userId") userId: String,
        @Body userStatus: UserStatus
    ): Observable<User>
}
