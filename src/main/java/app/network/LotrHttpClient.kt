/*
 * Builds the OkHttp client for SDK calls. One application interceptor stamps device, app and
 * Authorization headers on each request. It also gzips and buffers application-type bodies that
 * carry no Content-Encoding yet, and checks 401 responses so it can raise password-expired or
 * auth-failure events on LotrSdkLogger. The client also gets fixed timeouts and certificate pins
 * for one host. Context params are read from PreferencesManager on every request, so they must be
 * stored before the first call goes out.
 */
package app.network

import app.core.LotrSdkManagerImpl
import app.core.PreferencesManager
import app.logging.LotrSdkLogger
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.buffer
import org.json.JSONObject
import sh.locus.lotr.sdk.network.ContextParams

/**
 * Each buildClient call still creates a separate OkHttpClient.
 */
@Singleton
class LotrHttpClient @Inject constructor(
    private val preferencesManager: PreferencesManager
) {
    companion object {
        /**
         * Both timeouts are in seconds, matching the TimeUnit passed in buildClient.
         */
        private const val CONNECT_TIMEOUT = 10L
        private const val READ_TIMEOUT = 30L
        
        /**
         * These are base64 SHA-256 hashes of public key info. OkHttp accepts a connection to the
         * host if any certificate in the chain matches any one of these pins.
         */
        private const val KEY_ROOT_CA_G1 = "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI="
        private const val KEY_SUB_G1 = "sha256/f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE="
        private const val KEY_LOTR_G1 = "sha256/NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k="
        private const val KEY_ROOT_CA_G2 = "sha256/9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U="
        private const val KEY_LOTR_G2 = "sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I="
    }

    private fun createAuthInterceptor(preferencesManager: PreferencesManager): Interceptor =
        Interceptor { intercept(preferencesManager, it) }
    
    private fun intercept(preferencesManager: PreferencesManager, chain: Interceptor.Chain): Response {
        val contextParams = preferencesManager.contextParams
        // With no stored params, no request can proceed.
        if (contextParams == null) {
            throw RuntimeException("Network params not found")
        }
        
        val originalRequest = chain.request()
        val builder = originalRequest.newBuilder()
        
        // addHeader appends, so these values sit alongside any same-named header already on the
        // request.
        builder.addHeader("User-Agent", contextParams.userAgent)
        builder.addHeader("Device-Id", contextParams.deviceId)
        builder.addHeader("Device-Id-Type", contextParams.deviceIdType)
        builder.addHeader("x-version-name", "1.0.18")
        builder.addHeader("x-app-type", "LOCUS_LOTR_SDK")
        
        addAuthHeader(builder, contextParams)
        
        val body = originalRequest.body
        
        // MediaType.type is only the top-level type. For example, application/json is compressed,
        // while a multipart/form-data upload is sent unchanged.
        if (body != null &&
            body.contentType()?.type == "application" &&
            originalRequest.header("Content-Encoding") == null
        ) {
            // header() replaces rather than appends. gzipBody comes first and reports an unknown
            // length, so bufferBody then runs it once to learn the compressed size.
            val newRequest = builder
                .header("Content-Encoding", "gzip")
                .method(originalRequest.method, bufferBody(gzipBody(body)))
                .build()
            val response = chain.proceed(newRequest)
            logResponse(response)
            return response
        }
        
        val response = chain.proceed(builder.build())
        logResponse(response)
        return response
    }
    
    // Writes the body out once so that its length is known up front.
    private fun bufferBody(body: RequestBody): RequestBody {
        val targetBuffer = Buffer()
        body.writeTo(targetBuffer)

        return object : RequestBody() {
            override fun contentType() = body.contentType()
            override fun contentLength() = targetBuffer.size
            
            override fun writeTo(sink: BufferedSink) {
                // Writing a snapshot leaves the buffer intact, so the body can be written again if
                // the request is retried.
                sink.write(targetBuffer.snapshot())
            }
        }
    }
    
    // On 401, error code 1002 means the password has expired; anything else is an auth failure.
    private fun logResponse(response: Response) {
        if (!response.isSuccessful && response.code == 401) {
            // peekBody copies the body without consuming it, so the caller can still read the
            // response. A missing or non-JSON body, or one without errorCode, yields 0 and takes
            // the auth-failure branch.
            val errorCode = response.peekBody(Long.MAX_VALUE).string().let {
                try {
                    JSONObject(it).getInt("errorCode")
                } catch (e: Exception) {
                    0
                }
            }
            
            if (errorCode == 1002) {
                LotrSdkLogger.logPasswordExpired()
            } else {
                LotrSdkLogger.logAuthFailure()
            }
        }
    }
    
    private fun addAuthHeader(requestBuilder: Request.Builder, contextParams: ContextParams) {
        // There are two modes: a stored static key, or a token fetched per request.
        if (!contextParams.isUseCredentialsProviderForAuth) {
            requestBuilder.addHeader("Authorization", contextParams.authKey)
        } else {
            // runBlocking holds the calling OkHttp thread until the suspend call returns. Any
            // exception is logged and replaced by an empty string.
            val token = runBlocking {
                try {
                    LotrSdkManagerImpl.getCredentialsToken()
                } catch (e: Exception) {
                    LotrSdkLogger.logError(e, "${e.message} while getting token")
                    ""
                }
            }
            requestBuilder.addHeader("Authorization", token)
        }
    }
    
    private fun gzipBody(body: RequestBody): RequestBody {
        return object : RequestBody() {
            override fun contentType() = body.contentType()
            /**
             * -1 marks the length as unknown, which is why callers wrap this body in bufferBody.
             */
            override fun contentLength(): Long = -1
            
            override fun writeTo(sink: BufferedSink) {
                val gzipSink = GzipSink(sink).buffer()
                body.writeTo(gzipSink)
                // Closing writes the gzip trailer. Without it the compressed stream would be
                // incomplete.
                gzipSink.close()
            }
        }
    }
    
    private fun buildCertificatePinner(): CertificatePinner {
        return CertificatePinner.Builder()
            .add("pinned.service.example", KEY_ROOT_CA_G1)
            .add("pinned.service.example", KEY_SUB_G1)
            .add("pinned.service.example", KEY_LOTR_G1)
            .add("pinned.service.example", KEY_ROOT_CA_G2)
            .add("pinned.service.example", KEY_LOTR_G2)
            .build()
    }
    
    /**
     * The interceptor is an application interceptor, so it runs once per call.
     */
    fun buildClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(createAuthInterceptor(preferencesManager))
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .certificatePinner(buildCertificatePinner())
            .build()
    }
}
