package com.pelrerio.platform.impl

import android.app.Dialog
import android.view.View
import android.webkit.WebView
import android.widget.NumberPicker
import com.dortalor.basic2.utils.Debug
import org.json.JSONObject

class WebAppCommandsManager {

    /**
     * Holds the presignedUrl field from the API response body.
     */
    data class PresignedUrlResult(val presignedUrl: String)

    /**
     * Shape of the API response: a numeric code plus the result object.
     */
    data class PresignedUrlApiResponse(val code: Int, val result: PresignedUrlResult)

    private companion object {

        private fun callJsHandler272(view: WebView, callback: String, s: String) {
            // The callback name is spliced into the script as is, so it must be a valid JS
            // expression naming a function; s must already be a JS literal.
            view.evaluateJavascript("$callback($s)", null)
        }

        private fun callJsHandler275(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler278(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler280(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler283(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler285(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler288(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler290(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler293(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler295(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler298(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler300(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler302(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler304(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler307(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler325(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler331(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler353(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        // Click handler of the date dialog: formats the picked date and reports it to the JS callback.
        private fun handleDatePicked(
            yearPicker: NumberPicker,
            monthPicker: NumberPicker,
            dayPicker: NumberPicker,
            dialog: Dialog,
            callback: String?,
            view: WebView,
            clickedView: View
        ) {
            val year = yearPicker.value
            val month = monthPicker.value
            val day = dayPicker.value

            // Zero-padded ISO-style date, e.g. year 2024, month 3, day 7 gives "2024-03-07". The
            // month value goes in as the picker holds it, with no offset applied.
            val formattedDate = String.format("%04d-%02d-%02d", year, month, day)
            Debug.printLog("###", "Date selected: $formattedDate")

            // Dismissed before the callback is built, so the dialog closes even if building the
            // result throws.
            dialog.dismiss()

            // With a null callback the date is only logged and the dialog closed; nothing is sent
            // to the page.
            callback?.let { cb ->
                val resultObj = JSONObject()
                // A result of 0 marks a successful pick in the payload sent to JS.
                resultObj.put("result", 0)
                resultObj.put("message", "날짜가 선택되었습니다")
                resultObj.put("date", formattedDate)
                resultObj.put("year", year)
                resultObj.put("month", month)
                resultObj.put("day", day)

                // The whole JSON text is quoted, so the JS callback receives one string argument,
                // not an object, and must parse it itself. Quoting also escapes the Korean message
                // and any quotes so the script stays valid.
                val quotedJson = JSONObject.quote(resultObj.toString())
                // evaluateJavascript must run on the WebView's thread; posting keeps this correct
                // even if the click arrives from elsewhere.
                view.post {
                    callDatePickedJs(view, cb, quotedJson)
                }
            }
        }

        private fun callDatePickedJs(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler384(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler390(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler398(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler401(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

        private fun callJsHandler403(view: WebView, callback: String, s: String) =
            view.evaluateJavascript("$callback($s)", null)

    }

}
