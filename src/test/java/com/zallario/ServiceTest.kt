/*
 * Creates VoiceConversionService with Robolectric and checks the notification it posts when it
 * moves into the foreground.
 */
package com.zallario

import android.app.Notification
import com.zallario.engine.VoiceConversionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {

    @Test
    fun serviceRunsInTheForegroundWithAnOngoingNotification() {
        // create runs onCreate and startCommand(0, 1) runs onStartCommand with no flags and start
        // id 1, the call that must bring the service into the foreground.
        val service = Robolectric.buildService(VoiceConversionService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(ZallaRioApp.CHANNEL_VOICE_CONVERSION, notification.channelId)
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
    }
}
