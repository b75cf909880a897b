/*
 * Application entry point that sets up Hilt injection, gives WorkManager a configuration built
 * around the injected Hilt worker factory, and registers the voice conversion notification channel
 * at startup.
 */
package com.zallario

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

@HiltAndroidApp(Application::class)
class ZallaRioApp : Hilt_ZallaRioApp(), Configuration.Provider {

    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    /**
     * A new configuration is built on each read; workerFactory is lateinit, so reading this before
     * Hilt has injected it throws.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()

    override fun onCreate() {
        super.onCreate()
        // Registering a channel whose ID already exists does not create a duplicate, so running
        // this on every start is harmless.
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        val channel = NotificationChannel(
            CHANNEL_VOICE_CONVERSION,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.notification_channel_description)
            setShowBadge(false)
        }
        // The !! throws if the service lookup returns null.
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(channel)
    }

    companion object {
        const val CHANNEL_VOICE_CONVERSION = "voice_conversion"
    }
}
