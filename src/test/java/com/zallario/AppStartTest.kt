/*
 * Starts MainActivity under Robolectric and checks the first screen the app shows. It also checks
 * that the app has registered its notification channel by the time the activity exists. The test
 * then visits each bottom-bar destination in turn and checks each one by a text it must show. The
 * rules give each run its own mock web server and its own WorkManager before the activity starts.
 */
package com.zallario

import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @get:Rule
    val server = MockWebServer()

    @get:Rule
    val workManager = FreshWorkManager()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun appStartsOnHomeAndEachBottomBarItemOpensItsScreen() {
        // The channel is looked up through the system NotificationManager, so the check passes
        // only if the app really registered it, with that visible name.
        val channel = compose.activity.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(ZallaRioApp.CHANNEL_VOICE_CONVERSION)
        assertEquals("Voice conversion", channel.name)

        compose.onNodeWithText("ZallaRio").assertIsDisplayed()
        compose.onNodeWithText("Ready").assertIsDisplayed()
        compose.onNodeWithText("START").assertIsDisplayed()

        // The response is queued before Browse is opened because the screen fetches the catalog as
        // soon as it appears, and the response has to be there for that request.
        server.enqueue(MockResponse().setBody(catalogJson(server)))
        useCatalogOf(server)
        compose.onNodeWithText("Browse").performClick()
        compose.onNodeWithText("Search models").assertIsDisplayed()
        compose.onNodeWithText("My Models").performClick()
        compose.onNodeWithText("No models downloaded yet").assertIsDisplayed()
        // More than one node carries the text Settings, and onNodeWithText fails when it matches
        // more than one node, so the first match is clicked.
        compose.onAllNodesWithText("Settings")[0].performClick()
        compose.onNodeWithText("Catalog URL").assertIsDisplayed()
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithText("START").assertIsDisplayed()
    }
}
