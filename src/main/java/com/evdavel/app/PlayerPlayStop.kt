/*
 * Creates and controls the stream player through the shared top-level properties. player_play
 * hides all three buttons, builds a new ExoPlayer on the URI stored under "stream" in sp (falling
 * back to stream), starts it and attaches a listener. From then on the listener maps player events
 * to the buttons, progress indicator, logo opacity, no-internet text and the ongoing notification
 * via status_on and status_off. player_stop halts playback without releasing, so a later play
 * click releases the player before calling player_play.
 */
package com.evdavel.app

import android.content.Context
import android.util.Log
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * sp must already be assigned, as MainActivity.onCreate does first. Each call overwrites player
 * and mediaItem without releasing the old instance, so callers release it beforehand.
 */
fun player_play (context: Context) {

    play.visibility = View.GONE
    stop.visibility = View.GONE
    reload.visibility = View.GONE

    player = ExoPlayer.Builder(context).build()

    mediaItem = MediaItem.fromUri(
        sp.getString("stream", stream)
    )
    player.setMediaItem(mediaItem)
    player.prepare()
    player.playWhenReady = true
    player.play()
    Log.d("LOG", "player_play")

    player.addListener(object : Player.Listener {
        // The notification follows actual playback: it is posted when audio plays and removed
        // whenever playback pauses, stalls or stops.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                status_on(context = context)
                Log.d("LOG", "isPlaying")
            } else {
                status_off(context = context)
                Log.d("LOG", "else isPlaying")
            }
        }

        override fun onIsLoadingChanged(isLoading: Boolean) {
            super.onIsLoadingChanged(isLoading)
            if (isLoading)
                pb.visibility = View.VISIBLE
            else
                pb.visibility = View.GONE
        }

        override fun onPlaybackStateChanged(state: Int) {
            super.onPlaybackStateChanged(state)
            when (state) {
                // IDLE, for example after player_stop or a failure, offers only reload. The
                // no-internet text is shown when isOnline is false but is not hidden here when
                // online.
                Player.STATE_IDLE-> {
                    if (isOnline(context = context)) {
                        Log.d("LOG", "STATE_IDLE_isOnline")
                    } else {
                        no_internet_tv.visibility = View.VISIBLE
                        Log.d("LOG", "STATE_IDLE_isOnline_else")
                    }
                    play.visibility = View.GONE
                    stop.visibility = View.GONE
                    reload.visibility = View.VISIBLE
                }
                // While buffering, the notification is cleared and reload is offered. Offline also
                // dims the logo to 0.2, matching the look set by the receiver on disconnect.
                Player.STATE_BUFFERING -> {
                    status_off(context = context)
                    if (isOnline(context = context)) {
                        no_internet_tv.visibility = View.GONE
                    } else {
                        no_internet_tv.visibility = View.VISIBLE
                        main_logo.alpha = 0.2f
                    }
                    play.visibility = View.GONE
                    stop.visibility = View.GONE
                    reload.visibility = View.VISIBLE
                    pb.visibility = View.VISIBLE
                    Log.d("LOG", "STATE_BUFFERING")
                }
                // READY restores the normal screen: full logo opacity, stop button only, and no
                // spinner or message.
                Player.STATE_READY -> {
                    play.visibility = View.GONE
                    stop.visibility = View.VISIBLE
                    reload.visibility = View.GONE
                    no_internet_tv.visibility = View.GONE
                    pb.visibility = View.GONE
                    main_logo.alpha = 1.0f
                    Log.d("LOG", "STATE_READY")
                }
                Player.STATE_ENDED -> Log.d("LOG", "STATE_ENDED")
                else -> Log.d("LOG", "else STATE")
            }
        } })
}

/**
 * Stops without releasing, so player stays assigned and the play button's release call has an
 * instance to act on. The notification is cancelled here at once.
 */
fun player_stop (context: Context) {
    player.stop()
    status_off(context = context)
    play.visibility = View.VISIBLE
    reload.visibility = View.GONE
}
