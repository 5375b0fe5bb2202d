/*
 * Connects a WebView's browser events to the hosting activity. It logs console output, opens
 * script pop-ups as new WebViewModule views registered with WebViewHandler, and removes them again
 * on close. For uploads, onShowFileChooser stores the page's callback and a camera output URI,
 * then asks WebViewHandler to launch a chooser. The host must then pass the activity result to
 * handleFileChooserResult, which delivers it to the stored callback and clears it.
 */
package com.dortalor.basic2.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.core.content.FileProvider

import com.dortalor.basic2.lib.WebViewHandler
import com.dortalor.basic2.utils.Debug

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale

class BasicWebChromeClient(
    private val activity: Activity,
    private val webViewHandler: WebViewHandler
) : WebChromeClient() {

    /**
     * Callback of the pending upload, set in onShowFileChooser and cleared once
     * handleFileChooserResult delivers a value to it.
     */
    private var uploadMessageArray: ValueCallback<Array<Uri>>? = null

    companion object {
        /**
         * Camera output target, shared by all instances; handleFileChooserResult falls back to it
         * when the returned intent carries no data URI.
         */
        var cameraPhotoUri: Uri? = null
    }


    private fun createImageFile(): File? {
        return try {
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            // createTempFile appends random digits to the "JPEG_" plus timestamp prefix, so two
            // calls in the same second get distinct names; on IOException null is returned and the
            // camera intent gets no output target.
            File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
        } catch (ex: IOException) {
            ex.printStackTrace()
            null
        }
    }


    fun handleFileChooserResult(resultCode: Int, data: Intent?) {
        val results = if (resultCode == Activity.RESULT_OK) {
            // On RESULT_OK, a picked file's URI in the returned intent wins, and a camera capture,
            // which returns no data, falls back to cameraPhotoUri; any other code sends null,
            // which the page sees as a cancelled choice.
            data?.data?.let { arrayOf(it) } ?: cameraPhotoUri?.let { arrayOf(it) }
        } else null

        uploadMessageArray?.onReceiveValue(results)
        uploadMessageArray = null
    }


    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Debug.printInternalLog("##", "console : ${consoleMessage.message()}")
        return super.onConsoleMessage(consoleMessage)
    }


    //새로운 페이지 열기 설정
    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        Debug.printInternalLog("###", "onCreateWindow")
        val newWebView = WebViewModule(activity)
        webViewHandler.addNewWebView(newWebView)

        (resultMsg.obj as WebView.WebViewTransport).webView = newWebView
        resultMsg.sendToTarget()

        return true
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback
    ) {
        Debug.printInternalLog("###", "onGeolocationPermissionsShowPrompt")
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        Debug.printInternalLog("###", "onShowFileChooser ${Arrays.toString(fileChooserParams.acceptTypes)}")
        // Answers any earlier, still pending request with null before replacing the callback, so
        // it is not left waiting.
        uploadMessageArray?.onReceiveValue(null)
        uploadMessageArray = filePathCallback

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val photoFile = createImageFile()
        photoFile?.let {
            // The authority must match a FileProvider declared by the app, or getUriForFile
            // throws.
            cameraPhotoUri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                it
            )
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri)
        }

        val chooserIntent = Intent.createChooser(fileChooserParams.createIntent(), "Select File").apply {
            // The camera intent is added as an extra option beside the page's own file picker;
            // returning true below tells the WebView this client will answer filePathCallback.
            putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(takePictureIntent))
        }

        webViewHandler.startFileChooser(chooserIntent)
        return true
    }

    /**닫기**/
    override fun onCloseWindow(window: WebView) {
        super.onCloseWindow(window)
        webViewHandler.removeNewWebView(window)
        window.destroy()


    }



}
