package com.pelrerio.platform.impl

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Vibrator
import android.view.Gravity
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.work.WorkManager
import com.pelrerio.platform.manager.CurrentLocationHelper
import com.pelrerio.platform.service.LocationForegroundService
import com.pelrerio.platform.worker.HealthKitBackgroundSyncWorker
import com.dortalor.basic2.lib.WebAppInterfaceManager
import com.dortalor.basic2.utils.Debug
import java.util.Calendar
import org.json.JSONObject

object WebAppCommandsManager {

    fun addHealthKitTestHandlers(webView: WebView) {
        // HealthKit 백그라운드 동기화 테스트 핸들러 등록
        WebAppInterfaceManager.registerHandler(webView, "testHealthKitSync") { params, callbackIdOrEmpty ->
            Debug.printLog("###", "testHealthKitSync called")
            // The handler returns null at once; the outcome reaches the page only through the
            // posted reply below, and only after the sync has been requested.
            HealthKitBackgroundSyncWorker.runImmediateSync(webView.context)
            val res = JSONObject().apply {
                put("result", 0)
                put("message", "HealthKit 동기화 테스트 시작됨")
            }
            // JSONObject.quote wraps the whole JSON text as one escaped string literal, so it can
            // be passed as a single string argument on the page side.
            val jsonString = JSONObject.quote(res.toString())
            // WebView calls must run on its UI thread, and this handler may be invoked off it, so
            // the reply is posted rather than sent directly.
            webView.post { replyHealthKitSyncTest(webView, callbackIdOrEmpty, jsonString) }
            null
        }

        WebAppInterfaceManager.registerHandler(webView, "checkWorkManagerStatus") { params, callbackIdOrEmpty ->
            Debug.printLog("###", "checkWorkManagerStatus called")
            val workManager = WorkManager.getInstance(webView.context)
            // get() blocks the calling thread until WorkManager answers; the name must match the
            // unique work name used when the sync is enqueued, or the list comes back empty.
            val workInfos = workManager.getWorkInfosForUniqueWork("HealthKitBackgroundSync").get()
            // Only the first entry is reported; an empty list means nothing is scheduled under
            // that name.
            val status = if (workInfos.isNotEmpty()) {
                val workInfo = workInfos[0]
                "상태: ${workInfo.state}, ID: ${workInfo.id}"
            } else {
                "스케줄된 작업 없음"
            }
            val res = JSONObject().apply {
                put("result", 0)
                put("message", "WorkManager 상태: $status")
            }
            val jsonString = JSONObject.quote(res.toString())
            webView.post { replyWorkManagerStatus(webView, callbackIdOrEmpty, jsonString) }
            null
        }

        // Result codes used throughout: 0 means success and -1 means failure. The picker handlers
        // also use 1 for a user cancel.
        WebAppInterfaceManager.registerHandler(webView, "startHealthKitBackgroundSync") { _, callbackIdOrEmpty ->
            Debug.printLog("###", "startHealthKitBackgroundSync called")
            try {
                // Any exception from scheduling is caught here, so the page always gets exactly
                // one reply, either success or failure.
                HealthKitBackgroundSyncWorker.runImmediateSync(webView.context)
                val res = JSONObject().apply {
                    put("result", 0)
                    put("message", "HealthKit 백그라운드 동기화가 시작되었습니다")
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyStartSyncOk(webView, callbackIdOrEmpty, jsonString) }
            } catch (e: Exception) {
                val res = JSONObject().apply {
                    put("result", -1)
                    put("message", "HealthKit 백그라운드 동기화 시작 실패: ${e.message}")
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyStartSyncFailed(webView, callbackIdOrEmpty, jsonString) }
            }
            null
        }

        WebAppInterfaceManager.registerHandler(webView, "stopHealthKitBackgroundSync") { _, callbackIdOrEmpty ->
            Debug.printLog("###", "stopHealthKitBackgroundSync called")
            try {
                // Cancelling when nothing is scheduled still reports success, as long as
                // cancelWork does not throw.
                HealthKitBackgroundSyncWorker.cancelWork(webView.context)
                val res = JSONObject().apply {
                    put("result", 0)
                    put("message", "HealthKit 백그라운드 동기화가 중지되었습니다")
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyStopSyncOk(webView, callbackIdOrEmpty, jsonString) }
            } catch (e: Exception) {
                val res = JSONObject().apply {
                    put("result", -1)
                    put("message", "HealthKit 백그라운드 동기화 중지 실패: ${e.message}")
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyStopSyncFailed(webView, callbackIdOrEmpty, jsonString) }
            }
            null
        }

        WebAppInterfaceManager.registerHandler(webView, "syncHealthKitOnce") { _, callbackIdOrEmpty ->
            Debug.printLog("###", "syncHealthKitOnce called")
            try {
                HealthKitBackgroundSyncWorker.runImmediateSync(webView.context)
                val res = JSONObject().apply {
                    put("result", 0)
                    put("message", "HealthKit 일회성 동기화가 시작되었습니다")
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyOnceSyncOk(webView, callbackIdOrEmpty, jsonString) }
            } catch (e: Exception) {
                val res = JSONObject().apply {
                    put("result", -1)
                    put("message", "HealthKit 일회성 동기화 시작 실패: ${e.message}")
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyOnceSyncFailed(webView, callbackIdOrEmpty, jsonString) }
            }
            null
        }

        // 위치 서비스 상태 확인 핸들러
        WebAppInterfaceManager.registerHandler(webView, "isLocationServiceEnabled") { params, callbackIdOrEmpty ->
            Debug.printLog("###", "isLocationServiceEnabled $params")
            try {
                val locationManager = webView.context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
                val isGpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                val isNetworkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
                // Location counts as on if either provider is enabled. For example, with GPS off
                // and network on, the result is 0.
                val isLocationServiceEnabled = isGpsEnabled || isNetworkEnabled

                val res = JSONObject()
                if (isLocationServiceEnabled) {
                    res.put("result", 0)
                    res.put("message", "위치 서비스가 활성화되어 있습니다")
                } else {
                    res.put("result", -1)
                    res.put("message", "위치 서비스가 비활성화되어 있습니다")
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyLocationServiceEnabled(webView, callbackIdOrEmpty, jsonString) }
            } catch (e: Exception) {
                Debug.printLog("###", "위치 서비스 상태 확인 실패: ${e.message}")
                val res = JSONObject().apply {
                    put("result", -1)
                    put("message", "위치 서비스 상태 확인에 실패했습니다: ${e.message}")
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyLocationCheckFailed(webView, callbackIdOrEmpty, jsonString) }
            }
            null
        }

        // 위치 조회 핸들러 (lat/long과 accuracy 반환)
        WebAppInterfaceManager.registerHandler(webView, "getCurrentLocation") { params, callbackIdOrEmpty ->
            Debug.printLog("###", "getCurrentLocation $params")
            val context = webView.context
            try {
                // Only fine location is checked. Without it the handler replies -1 and stops
                // before touching LocationManager.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    val res = JSONObject().apply {
                        put("result", -1)
                        put("message", "위치 권한이 필요합니다")
                    }
                    val jsonString = JSONObject.quote(res.toString())
                    webView.post { replyLocationPermissionMissing(webView, callbackIdOrEmpty, jsonString) }
                    return@registerHandler null
                }

                // Check if location service is available
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
                val isGpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                val isNetworkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)

                // Both providers off gives an early -1 reply, so CurrentLocationHelper is only
                // called when at least one source can answer.
                if (!isGpsEnabled && !isNetworkEnabled) {
                    val res = JSONObject().apply {
                        put("result", -1)
                        put("message", "위치 서비스가 비활성화되어 있습니다")
                    }
                    val jsonString = JSONObject.quote(res.toString())
                    webView.post { replyLocationServiceDisabled(webView, callbackIdOrEmpty, jsonString) }
                    return@registerHandler null
                }

                // The reply is sent from inside this callback, not on return. If both location and
                // error are null, no reply is sent at all.
                CurrentLocationHelper.getCurrentLocation(context) { location, error ->
                    if (error != null) {
                        Debug.printLog("###", "현재 위치 조회 실패: ${error.message}")
                        val res = JSONObject().apply {
                            put("result", -1)
                            put("message", "위치 조회에 실패했습니다: ${error.message}")
                        }
                        val jsonString = JSONObject.quote(res.toString())
                        webView.post { replyLocationLookupFailed(webView, callbackIdOrEmpty, jsonString) }
                    } else if (location != null) {
                        val res = JSONObject().apply {
                            put("result", 0)
                            put("message", "위치 조회 성공")
                            put("latitude", location.latitude)
                            put("longitude", location.longitude)
                            put("altitude", location.altitude)
                            // accuracy is in metres, as the log line below shows; altitude is
                            // passed through as reported.
                            put("accuracy", location.accuracy)
                        }
                        val jsonString = JSONObject.quote(res.toString())
                        webView.post { replyLocationLookupOk(webView, callbackIdOrEmpty, jsonString) }
                        Debug.printLog("###", "현재 위치 조회 성공: ${location.latitude}, ${location.longitude}, accuracy: ${location.accuracy}m")
                    }
                }
            } catch (e: Exception) {
                Debug.printLog("###", "현재 위치 조회 실패: ${e.message}")
                e.printStackTrace()
                val res = JSONObject().apply {
                    put("result", -1)
                    put("message", "위치 조회에 실패했습니다: ${e.message}")
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyLocationException(webView, callbackIdOrEmpty, jsonString) }
            }
            null
        }

        // 위치 설정 화면 열기 핸들러
        WebAppInterfaceManager.registerHandler(webView, "openLocationSettings") { params, callbackIdOrEmpty ->
            Debug.printLog("###", "openLocationSettings $params")
            val context = webView.context
            try {
                val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity. Without it
                // startActivity throws outside an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The handler returns the same string whether or not this succeeds; a failure is
                // only logged.
                context.startActivity(intent)
                Debug.printLog("###", "위치 설정 화면으로 이동")
            } catch (e: Exception) {
                Debug.printLog("###", "위치 설정 화면 열기 실패: ${e.message}")
                e.printStackTrace()
            }
            "Location settings opened"
        }

        // 날짜 선택 dialog 핸들러
        WebAppInterfaceManager.registerHandler(webView, "showDatePicker") { params, callbackIdOrEmpty ->
            Debug.printLog("###", "showDatePicker $params")
            val context = webView.context
            // Dialogs need an Activity context, so any other context gets an immediate string
            // reply and no picker is shown.
            val activity = context as? android.app.Activity

            if (activity == null) {
                return@registerHandler "Context is not Activity"
            }

            // Accepted forms are "YYYY-MM-DD" and "YYYY-MM". Fewer than two parts leaves the
            // current date in place.
            val initialDate = params["initialDate"] as? String  // "2024-12-25" or "2024-12"
            val modeParam = params["mode"] as? String  // "month" for month-only mode

            // The dialogs are built on the UI thread, while the handler itself returns null right
            // away. Confirm or cancel replies later.
            activity.runOnUiThread {
                val calendar = Calendar.getInstance()

                // 초기 날짜 파싱
                if (initialDate != null) {
                    try {
                        val parts = initialDate.split("-")
                        if (parts.size >= 2) {
                            calendar.set(Calendar.YEAR, parts[0].toInt())
                            // Calendar months are zero-based, so "2024-12" sets MONTH to 11.
                            calendar.set(Calendar.MONTH, parts[1].toInt() - 1)
                            if (parts.size == 3) {
                                // If the day part fails to parse, year and month are already set
                                // and stay applied; only the day keeps today's value.
                                calendar.set(Calendar.DAY_OF_MONTH, parts[2].toInt())
                            }
                        }
                    } catch (e: Exception) {
                        Debug.printLog("###", "Invalid initialDate format: $initialDate")
                    }
                }

                // Any mode other than "month", including a missing one, falls through to the full
                // date picker.
                val mode = modeParam ?: "date"

                if (mode == "month") {
                    // 월 모드: 연/월만 선택 (iOS 스타일 커스텀 다이얼로그)
                    val dialog = Dialog(activity)
                    dialog.window?.setGravity(Gravity.BOTTOM)
                    // A transparent window background lets the rounded top corners of the layout
                    // show instead of a square window frame.
                    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

                    // Main layout with rounded corners (top only)
                    val mainLayout = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        setBackgroundColor(0xFFFFFFFF.toInt())
                    }

                    // Background with rounded corners at top
                    val backgroundDrawable = GradientDrawable().apply {
                        // The radii come in pairs for top-left, top-right, bottom-right and
                        // bottom-left, so only the top two corners are rounded.
                        cornerRadii = floatArrayOf(40f, 40f, 40f, 40f, 0f, 0f, 0f, 0f)
                        setColor(0xFFFFFFFF.toInt())
                    }
                    // This drawable replaces the plain white color set above, so the color call
                    // has no lasting effect.
                    mainLayout.background = backgroundDrawable

                    // Content layout
                    val contentLayout = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(40, 60, 40, 40)
                    }

                    // Title
                    val titleText = TextView(activity).apply {
                        text = "날짜 선택"
                        textSize = 20f
                        setPadding(0, 0, 0, 40)
                        setTypeface(null, android.graphics.Typeface.BOLD)
                    }
                    contentLayout.addView(titleText)

                    // Picker container
                    val pickerContainer = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER
                    }

                    // iOS 스타일 진동 피드백
                    val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

                    // Year picker
                    val yearPicker = NumberPicker(activity).apply {
                        minValue = 1900
                        maxValue = 2100
                        // NumberPicker clamps out-of-range values to its min and max. An initial
                        // year of 1850 shows as 1900.
                        value = calendar.get(Calendar.YEAR)
                        // Blocking descendant focus stops the picker's inner text field from
                        // taking focus and raising the keyboard, so values change only by
                        // scrolling.
                        descendantFocusability = android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS

                        setOnValueChangedListener { _, _, _ ->
                            // Vibrate on change (iOS-like feedback)
                            vibrator?.vibrate(android.os.VibrationEffect.createOneShot(10,
                                android.os.VibrationEffect.DEFAULT_AMPLITUDE))
                        }
                    }

                    // Month picker
                    val monthPicker = NumberPicker(activity).apply {
                        minValue = 1
                        maxValue = 12
                        // The month is shifted back from Calendar's zero-based value to 1 to 12.
                        value = calendar.get(Calendar.MONTH) + 1
                        descendantFocusability = android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS

                        setOnValueChangedListener { _, _, _ ->
                            // Vibrate on change (iOS-like feedback)
                            vibrator?.vibrate(android.os.VibrationEffect.createOneShot(10,
                                android.os.VibrationEffect.DEFAULT_AMPLITUDE))
                        }
                    }

                    pickerContainer.addView(yearPicker)

                    val yearLabel = TextView(activity).apply {
                        text = "년"
                        setPadding(20, 0, 20, 0)
                        textSize = 18f
                        gravity = Gravity.CENTER
                    }
                    pickerContainer.addView(yearLabel)
                    pickerContainer.addView(monthPicker)

                    val monthLabel = TextView(activity).apply {
                        text = "월"
                        setPadding(20, 0, 20, 0)
                        textSize = 18f
                        gravity = Gravity.CENTER
                    }
                    pickerContainer.addView(monthLabel)

                    contentLayout.addView(pickerContainer)

                    // Button container
                    val buttonContainer = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        setPadding(0, 40, 0, 0)
                    }

                    // Cancel button (iOS style - white background)
                    val cancelButton = Button(activity).apply {
                        text = "취소"
                        textSize = 16f
                        setTextColor(0xFF000000.toInt())
                        setBackgroundColor(0xFFFFFFFF.toInt())
                        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        setPadding(20, 20, 20, 20)
                        layoutParams = params
                        setOnClickListener {
                            dialog.dismiss()
                            // No callback id means the page expects no reply, so the dialog simply
                            // closes.
                            if (callbackIdOrEmpty != null) {
                                val res = JSONObject().apply {
                                    // 1 marks a user cancel, as distinct from -1 failures.
                                    put("result", 1)
                                    put("message", "날짜 선택이 취소되었습니다")
                                }
                                val jsonString = JSONObject.quote(res.toString())
                                webView.post { replyMonthPickerCancelled(webView, callbackIdOrEmpty, jsonString) }
                            }
                        }
                    }
                    buttonContainer.addView(cancelButton)

                    // Confirm button (iOS style - black background)
                    val confirmButton = Button(activity).apply {
                        text = "확인"
                        textSize = 16f
                        setTextColor(0xFFFFFFFF.toInt())
                        setBackgroundColor(0xFF000000.toInt())
                        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        setPadding(20, 20, 20, 20)
                        layoutParams = params
                        setOnClickListener {
                            val year = yearPicker.value
                            val month = monthPicker.value
                            // This is zero-padded to match the input form. For example, year 2024
                            // and month 3 give "2024-03".
                            val selectedDate = String.format("%04d-%02d", year, month)

                            Debug.printLog("###", "Date selected (month mode): $selectedDate");
                            // The dialog is dismissed before the reply is posted, so it is gone by
                            // the time the page reacts.
                            dialog.dismiss()

                            if (callbackIdOrEmpty != null) {
                                val res = JSONObject().apply {
                                    put("result", 0)
                                    put("message", "날짜가 선택되었습니다")
                                    put("date", selectedDate)
                                    put("year", year)
                                    put("month", month)
                                }
                                val jsonString = JSONObject.quote(res.toString())
                                webView.post { replyMonthPickerConfirmed(webView, callbackIdOrEmpty, jsonString) }
                            }
                        }
                    }
                    buttonContainer.addView(confirmButton)

                    contentLayout.addView(buttonContainer)
                    mainLayout.addView(contentLayout)
                    dialog.setContentView(mainLayout)

                    // The layout is set after setContentView and fills the full width, so the
                    // sheet spans the screen at the bottom.
                    dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
                    dialog.show()
                } else {
                    // 일반 모드: 년/월/일 모두 선택 (iOS 스타일 커스텀 다이얼로그)
                    val dialog = Dialog(activity)
                    dialog.window?.setGravity(Gravity.BOTTOM)
                    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

                    // Main layout with rounded corners (top only)
                    val mainLayout = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        setBackgroundColor(0xFFFFFFFF.toInt())
                    }

                    // Background with rounded corners at top
                    val backgroundDrawable = GradientDrawable().apply {
                        cornerRadii = floatArrayOf(40f, 40f, 40f, 40f, 0f, 0f, 0f, 0f)
                        setColor(0xFFFFFFFF.toInt())
                    }
                    mainLayout.background = backgroundDrawable

                    // Content layout
                    val contentLayout = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        // Bottom padding is 0 here, while the month dialog uses 40.
                        setPadding(40, 60, 40, 0)
                    }

                    // Title
                    val titleText = TextView(activity).apply {
                        text = "날짜 선택"
                        textSize = 20f
                        setPadding(0, 0, 0, 40)
                        setTypeface(null, android.graphics.Typeface.BOLD)
                    }
                    contentLayout.addView(titleText)

                    // Picker container
                    val pickerContainer = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER
                    }

                    // Year picker
                    val yearPicker = NumberPicker(activity).apply {
                        minValue = 1900
                        maxValue = 2100
                        value = calendar.get(Calendar.YEAR)
                        descendantFocusability = android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS
                    }

                    // Month picker
                    val monthPicker = NumberPicker(activity).apply {
                        minValue = 1
                        maxValue = 12
                        value = calendar.get(Calendar.MONTH) + 1
                        descendantFocusability = android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS
                    }

                    // Day picker
                    val dayPicker = NumberPicker(activity).apply {
                        minValue = 1
                        maxValue = 31
                        // The initial max of 31 lets any start day be set before updateMonthDays
                        // trims the range.
                        value = calendar.get(Calendar.DAY_OF_MONTH)
                        descendantFocusability = android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS
                    }

                    // 윤년 판정 및 일수 계산 함수
                    val updateMonthDays = {
                        val month = monthPicker.value
                        val year = yearPicker.value
                        val maxDays = when (month) {
                            // Gregorian leap rule: 2024 gives 29, 1900 gives 28 (divisible by 100
                            // but not by 400), and 2000 gives 29.
                            2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
                            4, 6, 9, 11 -> 30
                            else -> 31
                        }
                        dayPicker.maxValue = maxDays
                        if (dayPicker.value > maxDays) dayPicker.value = maxDays
                    }

                    // iOS 스타일 진동 피드백
                    val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

                    // 연/월 변경 시 일수 조정 + 진동 피드백
                    yearPicker.setOnValueChangedListener { _, _, _ ->
                        updateMonthDays()
                        vibrator?.vibrate(android.os.VibrationEffect.createOneShot(10,
                            android.os.VibrationEffect.DEFAULT_AMPLITUDE))
                    }
                    monthPicker.setOnValueChangedListener { _, _, _ ->
                        updateMonthDays()
                        vibrator?.vibrate(android.os.VibrationEffect.createOneShot(10,
                            android.os.VibrationEffect.DEFAULT_AMPLITUDE))
                    }
                    dayPicker.setOnValueChangedListener { _, _, _ ->
                        vibrator?.vibrate(android.os.VibrationEffect.createOneShot(10,
                            android.os.VibrationEffect.DEFAULT_AMPLITUDE))
                    }

                    // 초기 일수 설정
                    updateMonthDays()

                    pickerContainer.addView(yearPicker)

                    val yearLabel = TextView(activity).apply {
                        text = "년"
                        setPadding(20, 0, 20, 0)
                        textSize = 18f
                        gravity = Gravity.CENTER
                    }
                    pickerContainer.addView(yearLabel)
                    pickerContainer.addView(monthPicker)

                    val monthLabel = TextView(activity).apply {
                        text = "월"
                        setPadding(20, 0, 20, 0)
                        textSize = 18f
                        gravity = Gravity.CENTER
                    }
                    pickerContainer.addView(monthLabel)
                    pickerContainer.addView(dayPicker)

                    val dayLabel = TextView(activity).apply {
                        text = "일"
                        setPadding(20, 0, 20, 0)
                        textSize = 18f
                        gravity = Gravity.CENTER
                    }
                    pickerContainer.addView(dayLabel)

                    contentLayout.addView(pickerContainer)

                    // Button container
                    val buttonContainer = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        setPadding(0, 40, 0, 0)
                    }

                    // Cancel button (iOS style - white background)
                    val cancelButton = Button(activity).apply {
                        text = "취소"
                        textSize = 16f
                        setTextColor(0xFF000000.toInt())
                        setBackgroundColor(0xFFFFFFFF.toInt())
                        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        setPadding(20, 20, 20, 20)
                        layoutParams = params
                        setOnClickListener {
                            dialog.dismiss()
                            if (callbackIdOrEmpty != null) {
                                val res = JSONObject().apply {
                                    put("result", 1)
                                    put("message", "날짜 선택이 취소되었습니다")
                                }
                                val jsonString = JSONObject.quote(res.toString())
                                webView.post { replyDayPickerCancelled(webView, callbackIdOrEmpty, jsonString) }
                            }
                        }
                    }
                    buttonContainer.addView(cancelButton)

                    // Confirm button (iOS style - black background)
                    val confirmButton = Button(activity).apply {
                        text = "확인"
                        textSize = 16f
                        setTextColor(0xFFFFFFFF.toInt())
                        setBackgroundColor(0xFF000000.toInt())
                        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        setPadding(20, 20, 20, 20)
                        layoutParams = params
                        setOnClickListener {
                            val year = yearPicker.value
                            val month = monthPicker.value
                            val day = dayPicker.value
                            // The output is zero-padded. For example, 2024, 2 and 9 give
                            // "2024-02-09".
                            val selectedDate = String.format("%04d-%02d-%02d", year, month, day)

                            Debug.printLog("###", "Date selected (full date mode): $selectedDate");
                            dialog.dismiss()

                            if (callbackIdOrEmpty != null) {
                                val res = JSONObject().apply {
                                    put("result", 0)
                                    put("message", "날짜가 선택되었습니다")
                                    put("date", selectedDate)
                                    put("year", year)
                                    put("month", month)
                                    put("day", day)
                                }
                                val jsonString = JSONObject.quote(res.toString())
                                webView.post { replyDayPickerConfirmed(webView, callbackIdOrEmpty, jsonString) }
                            }
                        }
                    }
                    buttonContainer.addView(confirmButton)

                    contentLayout.addView(buttonContainer)
                    mainLayout.addView(contentLayout)
                    dialog.setContentView(mainLayout)

                    dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
                    dialog.show()
                }
            }
            null // 결과는 콜백으로 비동기 전달
        }

        // 시간 선택 dialog 핸들러
        WebAppInterfaceManager.registerHandler(webView, "showTimePicker") { params, callbackIdOrEmpty ->
            Debug.printLog("###", "showTimePicker $params")
            val context = webView.context
            val activity = context as? android.app.Activity

            if (activity == null) {
                return@registerHandler "Context is not Activity"
            }

            // Only exactly "HH:mm" is used. Other shapes keep the current time.
            val initialTime = params["initialTime"] as? String  // "14:30" format

            activity.runOnUiThread {
                val calendar = Calendar.getInstance()

                // 초기 시간 파싱
                if (initialTime != null) {
                    try {
                        val parts = initialTime.split(":")
                        if (parts.size == 2) {
                            // Calendar is lenient by default, so out-of-range values such as 25
                            // roll over rather than throw; the hour read back is then 1.
                            calendar.set(Calendar.HOUR_OF_DAY, parts[0].toInt())
                            calendar.set(Calendar.MINUTE, parts[1].toInt())
                        }
                    } catch (e: Exception) {
                        Debug.printLog("###", "Invalid initialTime format: $initialTime")
                    }
                }

                // 진동 피드백
                val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

                // 24시간제 시간 읽기
                val hour24 = calendar.get(Calendar.HOUR_OF_DAY)
                val minute = calendar.get(Calendar.MINUTE)

                // 12시간제 변환 (다이얼로그용)
                val isAfternoon = hour24 >= 12
                // Mapping from 24-hour to 12-hour: 0 becomes 12 AM, 12 stays 12 PM, and 15 becomes
                // 3 PM.
                val hour12 = when {
                    hour24 == 0 -> 12
                    hour24 > 12 -> hour24 - 12
                    else -> hour24
                }

                // iOS 스타일 시간 선택 다이얼로그
                val dialog = Dialog(activity)
                dialog.window?.setGravity(Gravity.BOTTOM)
                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

                // Main layout with rounded corners (top only)
                val mainLayout = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundColor(0xFFFFFFFF.toInt())
                }

                // Background with rounded corners at top
                val backgroundDrawable = GradientDrawable().apply {
                    cornerRadii = floatArrayOf(40f, 40f, 40f, 40f, 0f, 0f, 0f, 0f)
                    setColor(0xFFFFFFFF.toInt())
                }
                mainLayout.background = backgroundDrawable

                // Content layout
                val contentLayout = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(40, 60, 40, 40)
                }

                // Title
                val titleText = TextView(activity).apply {
                    text = "시간 선택"
                    textSize = 20f
                    setPadding(0, 0, 0, 40)
                    setTypeface(null, android.graphics.Typeface.BOLD)
                }
                contentLayout.addView(titleText)

                // Picker container
                val pickerContainer = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                }

                // AM/PM picker (iOS 스타일 - 처음으로)
                val ampmPicker = NumberPicker(activity).apply {
                    // Value 0 is AM and 1 is PM; the confirm handler relies on this order.
                    minValue = 0
                    maxValue = 1
                    displayedValues = arrayOf("AM", "PM")
                    value = if (isAfternoon) 1 else 0
                    descendantFocusability = android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS
                    setOnValueChangedListener { _, _, _ ->
                        vibrator?.vibrate(android.os.VibrationEffect.createOneShot(10,
                            android.os.VibrationEffect.DEFAULT_AMPLITUDE))
                    }
                }
                pickerContainer.addView(ampmPicker)

                // 간격 추가
                val spacerLabel = TextView(activity).apply {
                    // An empty label used only as horizontal spacing between the AM/PM and hour
                    // pickers.
                    text = ""
                    setPadding(20, 0, 20, 0)
                    textSize = 18f
                    gravity = Gravity.CENTER
                }
                pickerContainer.addView(spacerLabel)

                // Hour picker (1-12 for 12-hour format)
                val hourPicker = NumberPicker(activity).apply {
                    minValue = 1
                    maxValue = 12
                    value = hour12
                    descendantFocusability = android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS

                    setOnValueChangedListener { _, _, _ ->
                        vibrator?.vibrate(android.os.VibrationEffect.createOneShot(10,
                            android.os.VibrationEffect.DEFAULT_AMPLITUDE))
                    }
                }

                // Minute picker
                val minutePicker = NumberPicker(activity).apply {
                    minValue = 0
                    maxValue = 59
                    value = minute
                    descendantFocusability = android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS
                    // Minutes display with two digits, so 5 shows as "05".
                    setFormatter { value -> String.format("%02d", value) }

                    setOnValueChangedListener { _, _, _ ->
                        vibrator?.vibrate(android.os.VibrationEffect.createOneShot(10,
                            android.os.VibrationEffect.DEFAULT_AMPLITUDE))
                    }
                }

                pickerContainer.addView(hourPicker)

                val colonLabel = TextView(activity).apply {
                    text = "시"
                    setPadding(20, 0, 20, 0)
                    textSize = 18f
                    gravity = Gravity.CENTER
                }
                pickerContainer.addView(colonLabel)

                pickerContainer.addView(minutePicker)

                val minuteLabel = TextView(activity).apply {
                    text = "분"
                    setPadding(20, 0, 20, 0)
                    textSize = 18f
                    gravity = Gravity.CENTER
                }
                pickerContainer.addView(minuteLabel)

                contentLayout.addView(pickerContainer)

                // Button container
                val buttonContainer = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, 40, 0, 0)
                }

                // Cancel button (iOS style - white background)
                val cancelButton = Button(activity).apply {
                    text = "취소"
                    textSize = 16f
                    setTextColor(0xFF000000.toInt())
                    setBackgroundColor(0xFFFFFFFF.toInt())
                    val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    setPadding(20, 20, 20, 20)
                    layoutParams = params
                    setOnClickListener {
                        dialog.dismiss()
                        if (callbackIdOrEmpty != null) {
                            val res = JSONObject().apply {
                                put("result", 1)
                                put("message", "시간 선택이 취소되었습니다")
                            }
                            val jsonString = JSONObject.quote(res.toString())
                            webView.post { replyTimePickerCancelled(webView, callbackIdOrEmpty, jsonString) }
                        }
                    }
                }
                buttonContainer.addView(cancelButton)

                // Confirm button (iOS style - black background)
                val confirmButton = Button(activity).apply {
                    text = "확인"
                    textSize = 16f
                    setTextColor(0xFFFFFFFF.toInt())
                    setBackgroundColor(0xFF000000.toInt())
                    val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    setPadding(20, 20, 20, 20)
                    layoutParams = params
                    setOnClickListener {
                        var selectedHour12 = hourPicker.value
                        val selectedMinute = minutePicker.value
                        val ampmValue = ampmPicker.value

                        // 12시간제를 24시간제로 변환
                        var selectedHour24 = selectedHour12
                        // Converting back to 24-hour: 12 AM becomes 0, 12 PM stays 12, and 3 PM
                        // becomes 15. Other AM hours are unchanged.
                        if (ampmValue == 0) {  // AM
                            if (selectedHour12 == 12) selectedHour24 = 0
                        } else {  // PM
                            if (selectedHour12 != 12) selectedHour24 = selectedHour12 + 12
                        }

                        // Formatted as "HH:mm" in 24-hour time, the same shape accepted as
                        // initialTime. For example, 9:05 PM gives "21:05".
                        val selectedTime = String.format("%02d:%02d", selectedHour24, selectedMinute)

                        Debug.printLog("###", "Time selected: $selectedTime")

                        dialog.dismiss()

                        if (callbackIdOrEmpty != null) {
                            val res = JSONObject().apply {
                                put("result", 0)
                                put("message", "시간이 선택되었습니다")
                                put("time", selectedTime)
                                put("hour", selectedHour24)
                                put("minute", selectedMinute)
                            }
                            val jsonString = JSONObject.quote(res.toString())
                            webView.post { replyTimePickerConfirmed(webView, callbackIdOrEmpty, jsonString) }
                        }
                    }
                }
                buttonContainer.addView(confirmButton)

                contentLayout.addView(buttonContainer)
                mainLayout.addView(contentLayout)
                dialog.setContentView(mainLayout)

                dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
                dialog.show()
            }
            null // 결과는 콜백으로 비동기 전달
        }

        // TTS 음성 재생 테스트 핸들러
        WebAppInterfaceManager.registerHandler(webView, "testTTSAudio") { params, callbackIdOrEmpty ->
            Debug.printLog("###", "testTTSAudio called with params: $params")
            try {
                val audioUrl = params["audioUrl"] as? String

                // Both a missing and an empty audioUrl reply -1 and return before any service is
                // started.
                if (audioUrl.isNullOrEmpty()) {
                    val res = JSONObject().apply {
                        put("result", -1)
                        put("message", "audioUrl 파라미터가 필요합니다")
                    }
                    val jsonString = JSONObject.quote(res.toString())
                    webView.post { replyAudioUrlMissing(webView, callbackIdOrEmpty, jsonString) }
                    return@registerHandler null
                }

                val context = webView.context
                val intent = Intent(context, LocationForegroundService::class.java).apply {
                    // The action string must match what LocationForegroundService checks for, or
                    // the service will not play the audio.
                    action = "ACTION_TEST_TTS"
                    putExtra("audioUrl", audioUrl)
                }
                // startForegroundService needs API 26 or later, and the service must then call
                // startForeground promptly, or the system stops it.
                context.startForegroundService(intent)

                // Success here only means the service was asked to start, not that playback began.
                val res = JSONObject().apply {
                    put("result", 0)
                    put("message", "TTS 오디오 재생 테스트가 시작되었습니다")
                    put("audioUrl", audioUrl)
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyTtsStarted(webView, callbackIdOrEmpty, jsonString) }

            } catch (e: Exception) {
                Debug.printLog("###", "testTTSAudio 오류: ${e.message}")
                val res = JSONObject().apply {
                    put("result", -1)
                    put("message", "TTS 오디오 재생 테스트 실패: ${e.message}")
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyTtsFailed(webView, callbackIdOrEmpty, jsonString) }
            }
            null
        }
    }

}
