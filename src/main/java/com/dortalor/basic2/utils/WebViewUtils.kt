/*
 * An empty class and companion object, kept by @Keep from shrinking.
 */
package com.dortalor.basic2.utils

import androidx.annotation.Keep

@Keep
class WebViewUtils {
    companion object
}
