/*
 * Stand-in for the SDK's backend, which can't be had here: a MockWebServer dispatcher that computes
 * each answer from the request and its own state, with only the endpoints LotrApi calls. The host
 * side registers users; the SDK's base-URL setting (-Dlotr.baseUrl / System property) points at
 * baseUrl. Request bodies arrive gzip-encoded, as the SDK's client sends them.
 */
package sh.locus.lotr.stubs

import com.fasterxml.jackson.databind.ObjectMapper
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class BackendStandIn : Dispatcher() {

    /**
     * A registered user: password for basic auth ("clientId/userId:password" or
     * "clientId:password"), or token for token auth. config is what sdkInitData answers.
     */
    class User(val clientId: String, val userId: String, var password: String? = null, var token: String? = null,
               provider: String = "GOOGLE", skyhookKey: String? = null) {
        var passwordExpired = false
        var status: String? = null
        val config: MutableMap<String, Any?> =
            mutableMapOf("locationSetting" to mutableMapOf("provider" to provider, "skyhookKey" to skyhookKey))
    }

    private val mapper = ObjectMapper()
    private val users = CopyOnWriteArrayList<User>()

    /** Every update received in bulk posts, in arrival order, as its JSON fields. */
    val updates = CopyOnWriteArrayList<Map<String, Any?>>()

    /** Uploaded files' bytes under "task/{id}/{name}" or "tour/{id}/{name}". */
    val files = ConcurrentHashMap<String, ByteArray>()

    /** While true every request is answered 503. */
    @Volatile var down = false

    val server = MockWebServer().also { it.dispatcher = this }

    val baseUrl: String get() = server.url("/v1/").toString()

    fun register(user: User) = user.also { users.add(it) }

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (down) return json(503, mapOf("message" to "Service unavailable"))
        val match = PATH.matchEntire(request.requestUrl!!.encodedPath)
            ?: return json(404, mapOf("message" to "No such endpoint"))
        val (clientId, kind, id, action) = match.destructured
        val user = users.firstOrNull { it.clientId == clientId && (kind != "user" || it.userId == id) && authorizes(it, request) }
            ?: return json(401, mapOf("message" to "Unauthorized"))
        if (user.passwordExpired) return json(401, mapOf("errorCode" to 1002))
        return when (action) {
            "sdkInitData" -> json(200, mapOf("config" to user.config, "user" to userJson(user)))
            "status" -> {
                user.status = mapper.readTree(body(request)).path("status").asText()
                json(200, userJson(user))
            }
            "bulk" -> {
                mapper.readTree(body(request)).path("updates").forEach { updates.add(mapper.convertValue(it, Map::class.java) as Map<String, Any?>) }
                MockResponse().setResponseCode(200)
            }
            else -> {
                val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
                MultipartReader(request.body, boundary).use { reader ->
                    files["$kind/$id/${action.removePrefix("file/")}"] = reader.nextPart()!!.body.readByteArray()
                }
                json(200, mapOf("status" to "SUCCESS"))
            }
        }
    }

    private fun authorizes(user: User, request: RecordedRequest): Boolean {
        val header = request.getHeader("Authorization") ?: return false
        val basic = { credentials: String -> "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray()) }
        return (user.token != null && header == user.token) || (user.password != null &&
            (header == basic("${user.clientId}/${user.userId}:${user.password}") || header == basic("${user.clientId}:${user.password}")))
    }

    private fun body(request: RecordedRequest): String =
        if (request.getHeader("Content-Encoding") == "gzip") GZIPInputStream(request.body.inputStream()).reader().readText()
        else request.body.readUtf8()

    private fun userJson(user: User) =
        mapOf("clientId" to user.clientId, "userId" to user.userId, "status" to user.status?.let { mapOf("status" to it) })

    private fun json(code: Int, body: Any) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(mapper.writeValueAsString(body))

    companion object {
        private val PATH = Regex("/v1/client/([^/]+)/(user|task|tour)/([^/]+)/(sdkInitData|status|bulk|file/.+)")
    }
}
