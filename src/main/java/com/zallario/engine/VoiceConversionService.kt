package com.zallario.engine

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.zallario.MainActivity
import com.zallario.R
import com.zallario.ZallaRioApp
import dagger.hilt.android.AndroidEntryPoint

/**
 * Keeps the process in the foreground while NativeEngine runs audio, so conversion continues with
 * the app in the background. NativeEngine starts it when audio starts and stops it when audio
 * stops; the service holds no engine state of its own.
 */
@AndroidEntryPoint(Service::class)
class VoiceConversionService : Hilt_VoiceConversionService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The microphone type exists from API 30; ServiceCompat ignores the type below API 29.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            0
        }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), type)
        // A restarted service would find the engine stopped, so it is not restarted.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(): Notification {
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, ZallaRioApp.CHANNEL_VOICE_CONVERSION)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Converting voice")
            .setContentIntent(openApp)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    companion object {
        private const val NOTIFICATION_ID = 1
    }
}
