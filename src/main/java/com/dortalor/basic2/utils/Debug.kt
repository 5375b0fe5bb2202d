package com.dortalor.basic2.utils

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.Keep
import com.google.android.material.R
import com.google.android.material.snackbar.Snackbar
import kotlin.jvm.JvmStatic
import timber.log.Timber

@Keep
object Debug {
    @JvmField
    var IS_DEBUG_MODE = false
    @JvmField
    var IS_DEBUG_LOG = true
    @JvmField
    var IS_TOAST_LOG = true
    @JvmField
    var IS_DEBUG_INTERNAL_LOG = false;
    @JvmField
    var DEBUG_TAG = "###"

    var toast: Toast? = null

    @JvmStatic
    fun printLog(msg: String) {
        printLog(DEBUG_TAG, msg)
    }

    /**
     * 문자열 메시지의 로그를 출력한다.
     * @param symbol 디버깅 목적으로 수신 받은 값을 그대로 출력할 때 로그 출력 시 log의 키 값으로 사용 될 값, Debug
     * @param msg 디버깅 목적으로 수신 받은 문자열 값
     */
    @JvmStatic
    fun printLog(symbol: String, msg: String) {
        // Empty messages are skipped; output also depends on the Timber trees planted.
        if (!TextUtils.isEmpty(msg) && IS_DEBUG_LOG) {
            Timber.tag(symbol).d(msg)
        }
    }

    // Logged only when IS_DEBUG_INTERNAL_LOG is enabled
    @JvmStatic
    fun printInternalLog(symbol: String, msg: String) {
        // Off by default, so WebAppInterface command logs are not written unless enabled.
        if (!TextUtils.isEmpty(msg) && IS_DEBUG_INTERNAL_LOG) {
            Timber.tag(symbol).d(msg)
        }
    }

    /**
     * Snackbar 를 이용하여 log를 출력한다.
     *
     * @param symbol 디버깅 목적으로 수신 받은 값을 그대로 출력할 때 사용 될 값
     * @param msg    디버깅 목적으로 수신 받은 문자열 값
     */
    @JvmStatic
    fun printLogWithSnackBar(context: Context?, symbol: String, msg: String) {
        if (!TextUtils.isEmpty(msg) && IS_DEBUG_LOG) {
            Timber.d("$symbol $msg")
            if (context != null) {
                val rootView: View? = CommonUtils.getRootView(context)
                showMultilineSnackbar(rootView, msg)
            }
        }
    }

    /**
     * 문자열 메시지의 에러 로그를 출력한다.
     *
     * @param symbol 디버깅 목적으로 수신 받은 값을 그대로 출력할 때 사용 될 값
     * @param msg    디버깅 목적으로 수신 받은 문자열 값
     */
    @JvmStatic
    fun printErrorLog(symbol: String, msg: String) {
        if (!TextUtils.isEmpty(msg) && IS_DEBUG_LOG) {
            Timber.e("$symbol $msg")
        }
    }

    /**
     * Snackbar 를 이용하여 에러 로그를 출력한다.
     *
     * @param symbol 디버깅 목적으로 수신 받은 값을 그대로 출력할 때 사용 될 값
     * @param msg    디버깅 목적으로 수신 받은 문자열 값
     */
    @JvmStatic
    fun printErrorLogWithSnackBar(context: Context?, symbol: String, msg: String) {
        if (!TextUtils.isEmpty(msg) && IS_DEBUG_LOG) {
            Timber.e("$symbol $msg")

            if (context != null) {
                val rootView: View? = CommonUtils.getRootView(context)
                showMultilineSnackbar(rootView, msg)
            }
        }
    }

    /**
     * @param view        Snackbar가 표시될 view (일반적으로 root view)
     * @param message     Snackbar에 표시될 메시지
     */
    private fun showMultilineSnackbar(view: View?, message: String) {
        if (view == null) {
            return
        }
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT)
        // Material's own snackbar_text id, hence the material R import.
        val snackbarText = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
        // Cleared so long messages wrap instead of being cut to one line.
        snackbarText?.isSingleLine = false
        snackbar.show()
    }

    /**
     * @param view     Snackbar가 표시될 view (일반적으로 root view)
     * @param message  Snackbar에 표시될 메시지
     */
    fun showSnackbar(view: View?, message: String?) {
        // Unlike showMultilineSnackbar, a null view or message throws here.
        Snackbar.make(view!!, message!!, Snackbar.LENGTH_LONG).show()
    }

    @JvmStatic
    fun showToast(context: Context?, msg: String?) {
        if (Debug.IS_TOAST_LOG) {
            // Uses LENGTH_SHORT, while the resource-id overload below uses LENGTH_LONG.
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    fun showToast(context: Context?, msgResID: Int) {
        if (IS_TOAST_LOG) {
            Toast.makeText(context, msgResID, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Android Log 는 한 번에 출력하는 문자열의 글자수의 제한이 있다.
     * 제한을 넘는 글자수의 로그를 출력하면 짤린다.
     * 한번에 로그로 찍고 싶은 경우 아래 메서드를 통해서 로그를 재귀적으로 출력하면 큰 로그를 한 번에 확인 할 수 있다.
     * @param content 로그로 출력 할 문자열
     */
    fun largeLog(content: String) {
        Debug.printLog(">>> content length >>>" + content.length)
        // Sends 4000-character pieces, e.g. 9500 characters go out as 4000, 4000 and 1500; each
        // recursive call also logs the remaining length.
        if (content.length > 4000) {
            Timber.tag(DEBUG_TAG).d(content.substring(0, 4000))
            largeLog(content.substring(4000))
        } else {
            Timber.tag(DEBUG_TAG).d(content)
        }
    }
}
