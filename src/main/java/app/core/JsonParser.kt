package app.core

import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Reads and writes JSON with the SDK's one ObjectMapper: stored preference values, update payloads
 * and the settings of the app settings log.
 */
class JsonParser(val objectMapper: ObjectMapper) {

    fun toJson(value: Any?): String = objectMapper.writeValueAsString(value)

    /**
     * Throws a Jackson exception when the JSON doesn't match the type.
     */
    fun <T> fromJson(json: String, type: Class<T>): T = objectMapper.readValue(json, type)

    /**
     * String values are kept as they are; any other value is written as JSON.
     */
    fun toSettings(settings: Map<String, Any?>): Map<String, String> =
        settings.mapValues { (_, value) -> value as? String ?: toJson(value) }
}
