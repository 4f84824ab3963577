/*
 * Holds one upload's parameters and converts them to and from the JSON object stored under a
 * journal entry's spec key. This lets a queued upload be rebuilt after the process restarts.
 */
package ru.quaberen.dsuploader

import org.json.JSONObject

/**
 * Параметры загрузки, которые сохраняются в журнале для повтора после рестарта процесса.
 */
internal data class UploadSpec(
    val taskId: String,
    val url: String,
    val headers: Map<String, String>,
    val localUri: String,
    val offset: Long,
    val length: Long,
    val sizeBytes: Long,
    val mime: String,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("task_id", taskId)
        put("url", url)
        // Headers are nested as one JSON object keyed by header name.
        put("headers", JSONObject(headers))
        put("local_uri", localUri)
        put("offset", offset)
        put("length", length)
        put("size_bytes", sizeBytes)
        put("mime", mime)
    }

    companion object {
        fun fromJson(o: JSONObject): UploadSpec {
            val hObj = o.optJSONObject("headers") ?: JSONObject()
            // The LinkedHashMap keeps the order in which the JSON object's keys are iterated. A
            // missing headers object yields an empty map.
            val headers = LinkedHashMap<String, String>()
            val keys = hObj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                headers[k] = hObj.getString(k)
            }
            // task_id, url, local_uri, offset and length are required, and getString or getLong
            // throws JSONException when one is absent. size_bytes and mime are optional and take
            // defaults.
            return UploadSpec(
                taskId = o.getString("task_id"),
                url = o.getString("url"),
                headers = headers,
                localUri = o.getString("local_uri"),
                offset = o.getLong("offset"),
                length = o.getLong("length"),
                sizeBytes = o.optLong("size_bytes", 0),
                mime = o.optString("mime", ""),
            )
        }
    }
}
