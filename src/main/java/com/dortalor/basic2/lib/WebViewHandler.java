/*
 * Declares callbacks for adding or removing a WebView and for starting a file chooser from an
 * Intent.
 */
package com.dortalor.basic2.lib;

import android.content.Intent;
import android.webkit.WebView;

public interface WebViewHandler {
    void addNewWebView(WebView webView);
    void removeNewWebView(WebView webView);
    void startFileChooser(Intent intent);
}
