/*
 * Holds one notification button: its name, its type and optional data. toJson writes the type as
 * its enum name, and fromJson passes the stored string to NotificationActionTypeEnum.fromValue.
 */
package app.renrinor

import org.json.JSONObject

data class NotificationAction(
    val name: String,
    val type: NotificationActionTypeEnum,
    val data: String?,
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("name", name)
            put("type", type.name)
            // A null data leaves the key out, so fromJson reads it back as null.
            put("data", data)
        }
    }

    companion object {
        /**
         * A missing name or type throws JSONException from getString. A missing or null data
         * becomes null.
         */
        fun fromJson(json: JSONObject): NotificationAction {
            return NotificationAction(
                json.getString("name"),
                NotificationActionTypeEnum.fromValue(json.getString("type")),
                if (json.isNull("data")) null else json.getString("data"),
            )
        }
    }
}
