package com.pelrerio.platform.impl

import android.app.Activity
import android.content.Context
import android.webkit.WebView
import com.kakao.sdk.share.model.SharingResult
import com.dortalor.basic2.utils.Debug
import org.json.JSONObject

// Helpers that run JavaScript callbacks for the default web app handlers,
// plus the push token and Kakao share result handlers.
object WebAppCommandsManager {

    /**
     * Each helper below builds the call text "fn(arg)" and runs it in the page. These helpers are
     * reached from posted runnables, so they run on the WebView's thread, as WebView calls
     * require. The null callback means the page's return value is dropped.
     */
    private fun registerDefaultHandlersLambda6Lambda5(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        // Here result is already a quoted JS string literal, so it is not wrapped again. For
        // example, a jsFunction of onDone and a result of "{\"a\":1}" give onDone("{\"a\":1}").
        // The page therefore receives JSON text and must parse it to get an object.
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda20Lambda8(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda20Lambda15Lambda12(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda20Lambda15Lambda14(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda20Lambda17(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda20Lambda19(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * This helper differs from the others: it puts its argument in single quotes itself instead of
     * taking a pre-quoted literal.
     */
    private fun registerDefaultHandlersLambda33Lambda30Lambda29(
      view: WebView,
      jsFunction: String,
      encodedUrl: String,
    ) {
        // With a jsFunction of cb and an encodedUrl of abc, this gives cb('abc'). A single quote
        // inside encodedUrl would end the JS string early, so the value is expected to be encoded
        // already.
        val js: String =
          "" + jsFunction + "('" + encodedUrl + "')"
        view.evaluateJavascript(js, null)
    }

    /**
     * Builds the reply to a push token request and hands it to the page. A non-null e always gives
     * the failure reply, even if a token is also present. The page gets the same keys in both
     * outcomes, so its code can read the reply without checking which keys exist.
     */
    private fun registerDefaultHandlersLambda43Lambda42(
      view: WebView,
      deviceId: String,
      callbackFunction1: String,
      token: String?,
      e: Exception?,
    ): Unit {
        val json: JSONObject
        // On failure, resultCode is -1 and pushToken is empty. The exception message goes into the
        // message text and may read "null" when the exception has none.
        if (e != null) {
            val json0: JSONObject = JSONObject()
            json0.put("resultCode", -1)
            json0.put("message", "Failed to get push token: ${e.message}")
            json0.put("os", "android")
            json0.put("pushType", "FCM")
            json0.put("deviceId", deviceId)
            json0.put("pushToken", "")
            json = json0
        } else {
            // On success, resultCode is 0. A null token still counts as success here, but
            // pushToken is sent as an empty string rather than JSON null.
            val json1: JSONObject = JSONObject()
            json1.put("resultCode", 0)
            json1.put("message", "Push token fetched successfully")
            json1.put("os", "android")
            json1.put("pushType", "FCM")
            json1.put("deviceId", deviceId)
            json1.put("pushToken", token ?: "")
            json = json1
        }
        // JSONObject.quote turns the JSON text into a JS string literal, escaping quotes and
        // backslashes, so it can be placed directly between the call's parentheses.
        val result: String = JSONObject.quote(json.toString())
        // This callback may arrive off the UI thread, so the script call is posted to the
        // WebView's thread instead of being run here.
        view.post { registerDefaultHandlersLambda43Lambda42Lambda41( view, callbackFunction1, result ) }
    }

    /**
     * This helper runs the push token callback. It is posted from the token handler above, with
     * result already quoted.
     */
    private fun registerDefaultHandlersLambda43Lambda42Lambda41(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda46Lambda45(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda50Lambda49(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda62Lambda61(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda78Lambda64(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda78Lambda68Lambda67(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda78Lambda77(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda86Lambda80(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda86Lambda83Lambda82(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda86Lambda85(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda94Lambda88(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda94Lambda91Lambda90(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda94Lambda93(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda104Lambda96(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Handles the result of a Kakao share. There are three outcomes. An error posts a failure
     * reply. A non-null result starts the share intent and then posts a success reply. When both e
     * and sharingResult are null, nothing is sent, and the page's callback never fires.
     */
    private fun registerDefaultHandlersLambda104Lambda101(
      view: WebView,
      context: Context,
      callbackFunction1: String,
      sharingResult: SharingResult?,
      e: Throwable?,
    ): Unit {
        // The error branch is checked first, so an error takes priority even if a sharing result
        // is also present.
        if (e != null) {
          // 에러 발생 시
          Debug.printLog("###", "카카오톡 공유 실패: ${e.message}")
          // The failure reply carries result false and code FAILED. Its message repeats the logged
          // text, so the page and the log show the same wording.
          val errorResult: JSONObject = JSONObject()
          errorResult.put("result", false)
          errorResult.put("code", "FAILED")
          errorResult.put("message", "카카오톡 공유 실패: ${e.message}")
          val result: String = JSONObject.quote(errorResult.toString())
          view.post { registerDefaultHandlersLambda104Lambda101Lambda98( view, callbackFunction1, result ) }
        } else if (sharingResult != null) {
            Debug.printLog("###", "카카오톡 공유 성공")
            // This cast requires the context to be an Activity. Any other Context throws
            // ClassCastException here, before the page gets any reply.
            val activity: Activity = context as Activity
            // The share intent is started before the success reply is posted. If startActivity
            // throws, the page is not told of success.
            activity.startActivity(sharingResult.intent)

            // 성공 응답
            val successResult: JSONObject = JSONObject()
            successResult.put("result", true)
            successResult.put("code", "SUCCESS")
            successResult.put("message", "카카오톡 공유 성공")
            // The success reply is quoted the same way as the failure reply, so both reach the
            // page as a single JS string argument.
            val result: String = JSONObject.quote(successResult.toString())
            view.post { registerDefaultHandlersLambda104Lambda101Lambda100( view, callbackFunction1, result ) }
          }
    }

    /**
     * This helper runs the failure callback for the Kakao share. It is posted from the error
     * branch above.
     */
    private fun registerDefaultHandlersLambda104Lambda101Lambda98(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * This helper runs the success callback for the Kakao share. It is posted only after the share
     * intent has been started.
     */
    private fun registerDefaultHandlersLambda104Lambda101Lambda100(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda104Lambda103(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda118Lambda106(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda118Lambda109(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda118Lambda115Lambda112(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda118Lambda115Lambda114(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda118Lambda117(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda132Lambda120(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda132Lambda123Lambda122(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda132Lambda131(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda137Lambda134(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda137Lambda136(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda142Lambda139(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda142Lambda141(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda154Lambda144(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda154Lambda146(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda154Lambda151(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda154Lambda153(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda171Lambda156(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda171Lambda158(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda171Lambda164(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda171Lambda166(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda171Lambda168(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda171Lambda170(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda176Lambda173(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda176Lambda175(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda179Lambda178(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda184Lambda181(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda184Lambda183(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda189Lambda186(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda189Lambda188(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda197Lambda192(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda197Lambda194Lambda193(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda197Lambda196(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda203Lambda199(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda203Lambda202Lambda201(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda212Lambda205(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda212Lambda207(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda212Lambda209(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda212Lambda211(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda228Lambda214(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda228Lambda216(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda228Lambda218(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda228Lambda220(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda228Lambda225(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda228Lambda227(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda238Lambda230(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda238Lambda232(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda238Lambda235Lambda234(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda238Lambda237(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda246Lambda240(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda246Lambda242Lambda241(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda246Lambda245(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda259Lambda248(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda259Lambda250(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda259Lambda254(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda259Lambda256(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    private fun registerDefaultHandlersLambda259Lambda258(
      view: WebView,
      jsFunction: String,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }
}
