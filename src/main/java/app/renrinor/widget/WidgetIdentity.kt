/*
 * Adds the device's Android ID as an androidId query parameter to a URL string, sending an empty
 * value when the ID is null.
 */
package app.renrinor.widget

import android.content.Context
import android.net.Uri
import android.provider.Settings

fun deviceAndroidId(context: Context): String =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

fun String.withAndroidId(context: Context): String =
    Uri.parse(this).buildUpon().appendQueryParameter("androidId", deviceAndroidId(context)).build().toString()
