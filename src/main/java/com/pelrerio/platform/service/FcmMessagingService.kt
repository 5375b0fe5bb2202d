package com.pelrerio.platform.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelrerio.platform.R
import com.pelrerio.platform.activity.MainActivity
import timber.log.Timber

/**
 * FCM 푸시 수신 서비스
 * 알림을 누르면 MainActivity가 push_url extra로 열려 해당 페이지로 이동한다.
 */
class FcmMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Timber.tag("[Push]").d("FCM 토큰 갱신")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.notification?.title ?: message.data["title"] ?: getString(R.string.app_name)
        val body = message.notification?.body ?: message.data["body"].orEmpty()
        showNotification(title, body, message.data["push_url"])
    }

    private fun showNotification(title: String, body: String, pushUrl: String?) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "푸시 알림", NotificationManager.IMPORTANCE_HIGH)
        )
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("push_url", pushUrl)
        }
        val pendingIntent = PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_pelrerio)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }

    companion object {
        private const val CHANNEL_ID = "pelrerio_push"

        /** Answers with the FCM token, or with the error when Firebase can't give one. */
        fun getPushToken(context: Context, callback: (token: String?, error: Exception?) -> Unit) {
            try {
                if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (task.isSuccessful) callback(task.result, null) else callback(null, task.exception)
                }
            } catch (e: Exception) {
                callback(null, e)
            }
        }
    }
}
