/*
 * Carries a push notification's fields and converts them between a flat string map and JSON.
 * toMapString always writes the required fields and writes optional ones only when non-null; both
 * JSON forms are built from that map. fromMapString reverses this from a map or a JSON object
 * string, restoring types and defaults.
 */
package app.renrinor

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

data class NotificationPayload(
    val id: Long,
    val type: NotificationTypeEnum,
    val session: String,
    val tokenId: Long,
    val title: String,
    val body: String,
    val url: String,
    val image: String?,
    val tag: String?,
    val timestamp: Long?,
    val badge: String?,
    val icon: String?,
    val requireInteraction: Boolean?,
    val vibrate: List<Long>?,
    val channelId: String?,
    val noTrack: Boolean?,
    val actions: List<NotificationAction>?,
) {
    /**
     * Every value is stored as text, so the JSON built from this map holds only strings: id 42
     * becomes "42".
     */
    fun toMapString(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        map["id"] = id.toString()
        map["type"] = type.name
        map["session"] = session
        map["title"] = title
        map["body"] = body
        map["tokenId"] = tokenId.toString()
        map["url"] = url
        image?.let { map["image"] = it }
        icon?.let { map["icon"] = it }
        timestamp?.let { map["timestamp"] = it.toString() }
        tag?.let { map["tag"] = it }
        badge?.let { map["badge"] = it }
        channelId?.let { map["channelId"] = it }
        noTrack?.let { map["noTrack"] = it.toString() }
        requireInteraction?.let { map["requireInteraction"] = it.toString() }
        // For example, vibrate [0, 200, 100] is stored as "0,200,100".
        vibrate?.let {
            map["vibrate"] = it.joinToString(",")
        }
        // Actions are nested as a JSON array serialized into one string entry.
        actions?.let {
            val actionsJsonArray = JSONArray()
            it.forEach { action ->
                actionsJsonArray.put(action.toJson())
            }
            map["actions"] = actionsJsonArray.toString()
        }
        return map
    }

    fun toJsonObject(): JSONObject {
        return JSONObject(this.toJsonString())
    }

    fun toJsonString(): String {
        return JSONObject(this.toMapString()).toString()
    }

    companion object {
        /**
         * Each of id, type, session, tokenId, title and body throws when absent, and id and
         * tokenId also throw when not integral; url defaults to "/dashboard".
         */
        fun fromMapString(data: Map<String, String>): NotificationPayload {
            val actions =
                data["actions"]?.let {
                    // A malformed actions string is logged and gives null actions instead of
                    // failing the whole payload.
                    try {
                        val jsonArray = JSONArray(it)
                        (0 until jsonArray.length()).map { i ->
                            NotificationAction.fromJson(jsonArray.getJSONObject(i))
                        }
                    } catch (e: Exception) {
                        Log.e("NotificationPayload", "Error parsing actions", e)
                        null
                    }
                }
            // Vibrate entries that fail to parse are dropped, so "0, x,200" gives [0, 200];
            // booleans use toBoolean, so any text except a case-insensitive "true" is false.
            return NotificationPayload(
                data["id"]!!.toLong(),
                NotificationTypeEnum.fromValue(data["type"]!!),
                data["session"]!!,
                data["tokenId"]!!.toLong(),
                data["title"]!!,
                data["body"]!!,
                data["url"] ?: "/dashboard",
                data["image"],
                data["tag"],
                data["timestamp"]?.toLong(),
                data["badge"],
                data["icon"],
                data["requireInteraction"]?.toBoolean(),
                data["vibrate"]?.split(",")?.mapNotNull { it.trim().toLongOrNull() },
                data["channelId"],
                data["noTrack"]?.toBoolean(),
                actions,
            )
        }

        fun fromMapString(data: String): NotificationPayload {
            val jsonObject = JSONObject(data)
            // getString coerces every value to text, so JSON numbers and booleans still fit the
            // string map; this reads what toJsonString writes.
            return fromMapString(jsonObject.keys().asSequence().associateWith { jsonObject.getString(it) })
        }
    }
}
