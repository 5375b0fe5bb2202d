package com.dortalor.basic2.utils

import android.app.Activity
import android.content.Context
import android.content.ActivityNotFoundException
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.annotation.Keep
import kotlin.jvm.JvmStatic

@Keep
object CommonUtils {
    /**
     * The content view of the Activity behind this context, or null when the context has none.
     */
    @JvmStatic
    fun getRootView(context: Context): View? {
        var current: Context? = context
        while (current is ContextWrapper && current !is Activity) current = current.baseContext
        return (current as? Activity)?.findViewById(android.R.id.content)
    }

    /**
     * Opens the store page of the app a link asks for: a market: link as it is, an intent: link
     * through the package it names. A link naming no package opens nothing.
     */
    @JvmStatic
    fun installApp(activity: Activity, url: String) {
        val store = if (url.startsWith("market:")) url else {
            val pkg = runCatching { Intent.parseUri(url, Intent.URI_INTENT_SCHEME).`package` }.getOrNull() ?: return
            "market://details?id=$pkg"
        }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(store)))
        } catch (e: ActivityNotFoundException) {
            Debug.printInternalLog("###", "no store app for $store")
        }
    }
}
