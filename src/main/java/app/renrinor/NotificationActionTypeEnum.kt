/*
 * Parses action type names by exact, case-sensitive match; any unknown name, such as "url",
 * becomes OTHER.
 */
package app.renrinor

enum class NotificationActionTypeEnum {
    URL,
    DISMISS,
    EXTERNAL_URL,
    CLOSE,
    BUTTON,
    OTHER;

    companion object {
        fun fromValue(value: String): NotificationActionTypeEnum =
            try {
                valueOf(value)
            } catch (e: Exception) {
                OTHER
            }
    }
}
