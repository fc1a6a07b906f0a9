/*
 * Parses notification type names by exact, case-sensitive match, so an unrecognised name like
 * "new_notification" yields OTHER.
 */
package app.renrinor

enum class NotificationTypeEnum {
    NEW_NOTIFICATION,
    REMOVE_NOTIFICATION,
    REMOVE_ALL_NOTIFICATIONS,
    OTHER;

    companion object {
        fun fromValue(value: String): NotificationTypeEnum =
            try {
                valueOf(value)
            } catch (e: Exception) {
                OTHER
            }
    }
}
