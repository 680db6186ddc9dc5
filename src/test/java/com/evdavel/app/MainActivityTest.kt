/*
 * Drives MainActivity under Robolectric against a local WAV server process and checks the one-line
 * screen summary from screen(), the global player, posted notifications and connectivity handling.
 * setUp points the "stream" preference at this test's Radio URL and grants the notification
 * permission before any test calls open(). Tests that need sound call radio.start() before open();
 * the others rely on the refused connection producing a player error. whenPlaying watches
 * whichever player exists when it is called, so it must come after any stop, play, reload or
 * restart that replaces the player.
 */
package com.evdavel.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.os.Looper
import androidx.media3.common.Player
import androidx.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import java.io.Closeable
import java.net.ServerSocket

/** The radio stand-in in stubs/, run as the README runs it, on a free loopback port. */
class Radio : Closeable {
    /**
     * Port 0 makes the OS pick a free port; the socket is closed at once so the child process can
     * bind that same port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port/stream"
    private var process: Process? = null

    fun start() {
        // The path of the JVM running these tests, reused to launch the server as a single-file
        // source program.
        val java = ProcessHandle.current().info().command().get()
        // Stderr is merged so that a startup error line unblocks the readLine below just as the
        // banner does.
        process = ProcessBuilder(java, "stubs/RadioServer.java", "$port").redirectErrorStream(true).start()
        // The server prints its banner only after binding, so once this returns, connections to
        // url succeed.
        process!!.inputStream.bufferedReader().readLine()
    }

    /**
     * Safe for tests that never called start(), since process is still null.
     */
    override fun close() {
        process?.destroy()
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a fresh instance per test, so each test gets its own Radio and port.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val radio = Radio()
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("stream", radio.url).commit()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        // The controller is unset when a test fails before open(), and already destroyed in
        // closingReleasesThePlayer.
        if (::controller.isInitialized && !controller.get().isDestroyed) controller.pause().stop().destroy()
        radio.close()
    }

    private fun open() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Waits until the current player plays (under Robolectric the stream plays in short bursts),
     * and gives what look() sees at that moment.
     */
    private fun <T> whenPlaying(look: () -> T): T {
        // Stays null until the first playing moment; a look() that returns null keeps the wait
        // going.
        var seen: T? = null
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Only the first switch to playing is captured; later bursts leave seen untouched.
                if (isPlaying && seen == null) seen = look()
            }
        })
        // Uses idleUntil's default of 30 seconds.
        assertTrue("the stream never played", idleUntil { seen != null })
        return seen!!
    }

    private fun connectivityBroadcast(state: NetworkInfo.DetailedState) {
        // The connected flag is true only for CONNECTED, so DISCONNECTED reports a network that is
        // not connected.
        val connected = state == NetworkInfo.DetailedState.CONNECTED
        val info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, connected)
        val intent = Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        app.sendBroadcast(intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info))
        // Runs the registered receivers before returning, so callers can check the screen right
        // away.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Gives the player up to five seconds to bring the screen to what is expected. */
    private fun assertScreen(expected: String) {
        // The result is ignored on purpose: on timeout assertEquals reports both strings.
        idleUntil(5) { screen() == expected }
        assertEquals(expected, screen())
    }

    @Test
    fun startShowsTheRingThenPlays() {
        radio.start()
        open()
        // Checked straight after setup, before the stream has had time to play.
        assertTrue(screen().contains("ring"))
        assertEquals("stop, logo 1.0, notifications 1", whenPlaying { screen() })
    }

    @Test
    fun stopStopsTheStreamAndOffersPlay() {
        radio.start()
        open()
        whenPlaying {}
        stop.performClick()
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertScreen("play, logo 1.0, notifications 0")
    }

    @Test
    fun playAgainPlaysWithAFreshPlayer() {
        radio.start()
        open()
        // Clicked before any playback, while the first player may still be preparing.
        stop.performClick()
        val stopped = player
        play.performClick()
        assertTrue(stopped.isReleased)
        assertNotSame(stopped, player)
        assertEquals("stop, logo 1.0, notifications 1", whenPlaying { screen() })
    }

    @Test
    fun reloadAndRestartOpenTheStreamAgain() {
        open()
        // No server was started, so the connection is refused and the player reports an error.
        assertTrue(idleUntil { player.playerError != null })
        assertScreen("reload, logo 1.0, notifications 0")
        radio.start()
        reload.performClick()
        assertEquals("stop, logo 1.0, notifications 1", whenPlaying { screen() })
        val before = player
        // The restart passes through onStop and onStart, so the old player must be released and a
        // new one must play.
        controller.pause().stop().restart()
        assertTrue(before.isReleased)
        whenPlaying {}
    }

    @Test
    fun linkOpensTheWebsite() {
        open()
        link.performClick()
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://radio.example", intent.dataString)
    }

    @Test
    fun notificationShowsWhilePlayingAndOpensTheApp() {
        radio.start()
        open()
        // single() fails if none or more than one notification is posted.
        val posted = whenPlaying { notifications.allNotifications.single() }
        assertEquals("EvdaVel", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("online", posted.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(posted.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        // Waits for a burst to end; the notification must go away when playback stops.
        assertTrue(idleUntil { !player.isPlaying })
        assertEquals(0, notifications.size())
    }

    @Test
    fun notificationWaitsForThePermission() {
        // Overrides the grant made in setUp.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        radio.start()
        open()
        val request = shadowOf(controller.get()).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        // Playback goes on while the permission is still missing, but nothing is posted.
        assertEquals(0, whenPlaying { notifications.size() })

        // Before API 33 there is no such permission to wait for
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is lowered by reflection so that status_on takes its pre-33 path.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            status_on(app)
        } finally {
            // Restored in finally so that a failure here does not leave later tests on the lowered
            // level.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals(1, notifications.size())
    }

    @Test
    fun offlineShowsTheOfflineTextAndConnectedPlaysAgain() {
        open()
        // Kept so the connection can be restored at the end.
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // No active network, so the first connect attempt fails.
        connectivity.setActiveNetworkInfo(null)
        assertTrue(idleUntil { player.playerError != null })
        assertScreen("reload offline, logo 1.0, notifications 0")

        // The broadcast retries at once, and the retry offers reload when it fails
        connectivityBroadcast(NetworkInfo.DetailedState.DISCONNECTED)
        // Only the end is checked, since the retry is under way and the leading controls can vary
        // at this instant.
        assertTrue(screen().endsWith("offline, logo 0.2, notifications 0"))
        assertTrue(idleUntil { player.playerError != null })
        assertScreen("reload offline, logo 0.2, notifications 0")

        radio.start()
        connectivity.setActiveNetworkInfo(network)
        // With the server up and the network restored, the connected broadcast must bring playback
        // back.
        connectivityBroadcast(NetworkInfo.DetailedState.CONNECTED)
        assertEquals("stop, logo 1.0, notifications 1", whenPlaying { screen() })
    }

    @Test
    fun isOnlineTakesWifiCellularAndVpnOnly() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        // Each transport mapped to what isOnline is expected to return for it.
        val transports = mapOf(
            NetworkCapabilities.TRANSPORT_WIFI to true,
            NetworkCapabilities.TRANSPORT_CELLULAR to true,
            NetworkCapabilities.TRANSPORT_VPN to true,
            NetworkCapabilities.TRANSPORT_BLUETOOTH to false
        )
        for ((transport, online) in transports) {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(transport)
            // Each pass replaces the capabilities set by the pass before, so only one transport is
            // present at a time.
            connectivity.setNetworkCapabilities(manager.activeNetwork, capabilities)
            assertEquals("transport $transport", online, isOnline(app))
        }
        // Without an active network, isOnline must be false whatever capabilities were set.
        connectivity.setActiveNetworkInfo(null)
        assertFalse(isOnline(app))
    }

    @Test
    fun closingReleasesThePlayer() {
        radio.start()
        open()
        whenPlaying {}
        controller.pause().stop().destroy()
        // player still refers to the last player, which closing the activity must have released.
        assertTrue(player.isReleased)
    }
}
