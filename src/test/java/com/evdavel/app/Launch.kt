package com.evdavel.app

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import androidx.media3.common.Player
import androidx.preference.PreferenceManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper in real time, in small steps, until done() or the seconds are up. */
fun idleUntil(seconds: Long = 30, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
    return true
}

/** What the screen shows: the visible controls and texts, the logo's alpha, the notifications. */
fun screen(): String {
    val views = listOf("play" to play, "stop" to stop, "reload" to reload, "ring" to pb, "offline" to no_internet_tv)
    val shown = views.filter { it.second.visibility == View.VISIBLE }.joinToString(" ") { it.first }
    val notificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
    return "$shown, logo ${main_logo.alpha}, notifications ${shadowOf(notificationManager).size()}"
}

/**
 * The start: opens MainActivity in Robolectric, the app's Android host, playing the stream at
 * -Dstream (the radio stand-in on 127.0.0.1:8000 unless given) for -Dseconds, and prints each
 * change in what the screen shows. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("stream", System.getProperty("stream", "http://127.0.0.1:8000/stream")).commit()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var shown = ""
        val show = {
            val now = screen()
            if (now != shown) println(now)
            shown = now
        }
        // Under Robolectric the stream plays in short bursts: the player's events catch them
        player.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) = show()
        })
        idleUntil(System.getProperty("seconds", "20").toLong()) {
            show()
            false
        }
        controller.pause().stop().destroy()
    }
}
