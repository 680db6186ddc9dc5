/*
 * Hosts the single screen of a streaming radio player. onCreate binds the top-level views, styles
 * and wires the website link, starts playback through player_play, registers a connectivity
 * receiver and, on API 33+, asks for notification permission. Button clicks and connectivity
 * broadcasts change which of play, stop and reload is visible, and restart playback by releasing
 * the current ExoPlayer before player_play builds a new one. The views and player are file-level
 * lateinit properties so the functions in the other files can reach them, which means player_play
 * must assign player before anything calls release on it.
 */
package com.evdavel.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.NetworkInfo.DetailedState
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.preference.PreferenceManager
import com.google.android.material.progressindicator.CircularProgressIndicator

// Shared views and player state, set up in MainActivity.onCreate and player_play
lateinit var play: ImageButton
lateinit var stop: ImageButton
lateinit var reload: ImageButton
lateinit var main_logo: ImageView
lateinit var pb: CircularProgressIndicator
lateinit var no_internet_tv: TextView
lateinit var link: TextView
lateinit var sp: SharedPreferences
lateinit var player: ExoPlayer
lateinit var mediaItem: MediaItem

/**
 * Default stream URI, used by player_play when the preferences hold no "stream" string.
 */
val stream = "http://203.0.113.10:8000/stream"

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before anything else because player_play, called later in onCreate, reads the
        // stream URI from sp.
        sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        setContentView(R.layout.activity_main)

        play = findViewById(R.id.play)
        stop = findViewById(R.id.stop)
        reload = findViewById(R.id.reload)

        main_logo = findViewById(R.id.main_logo)
        pb = findViewById(R.id.pb)
        no_internet_tv = findViewById(R.id.no_internet_tv)

        link = findViewById(R.id.link)
        link.text = "RADIO.EXAMPLE"
        link.movementMethod = LinkMovementMethod.getInstance()
        val paint: TextPaint = link.paint
        // The gradient runs from the origin to (width, textSize), so its five colours, darker at
        // both ends, cover the rendered word once, and REPEAT tiles the pattern beyond that box.
        val width = paint.measureText(link.text.toString())
        val textShader: Shader = LinearGradient(
            0f, 0f, width, link.textSize, intArrayOf(
                Color.parseColor("#800000"),
                Color.parseColor("#FF0000"),
                Color.parseColor("#FF0000"),
                Color.parseColor("#FF0000"),
                Color.parseColor("#800000")
            ), null, Shader.TileMode.REPEAT
        )
        link.paint.shader = textShader

        // Tapping opens the site in whatever app handles ACTION_VIEW for that URI.
        link.setOnClickListener(View.OnClickListener {
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://radio.example")
            )
            this@MainActivity.startActivity(browserIntent)
        })

        // Playback starts as soon as the screen is created, and from then on the listener added in
        // player_play drives the buttons and the notification.
        player_play(applicationContext)

        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Registered here and unregistered in onDestroy, so the two calls must stay paired in
        // these callbacks.
        this.registerReceiver(networkReceiver, filter)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val result = ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS
            )
            if (result == PackageManager.PERMISSION_DENIED) {
                shouldShowRequestPermissionRationale(
                    Manifest.permission.POST_NOTIFICATIONS
                )
                // The request is made on every creation while the permission is denied, and until
                // it is granted status_on posts nothing on API 33+.
                requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    1110
                )
                Log.d("LOG", "REQUEST PERMISSIONS")
            }
        }

        // The layout chosen here is set before player_stop runs, and player_stop then shows play
        // and hides reload. Offline, for example, reload is shown here and then hidden, leaving
        // only play visible.
        stop.setOnClickListener(View.OnClickListener {
            if (isOnline(applicationContext)) {
                reload.visibility = View.GONE
                play.visibility = View.GONE
                stop.visibility = View.VISIBLE
            } else {
                reload.visibility = View.VISIBLE
                play.visibility = View.GONE
                stop.visibility = View.GONE
            }
            player_stop(applicationContext)
        })

        // Releases the old player first, so the previous instance frees its resources before
        // player_play builds and assigns a new one.
        play.setOnClickListener(View.OnClickListener {
            player.release()
            player_play(applicationContext)
        })

        // onRestart then starts a fresh player through player_play.
        reload.setOnClickListener(View.OnClickListener {
            player.release()
            this@MainActivity.onRestart()
        })
    }

    /**
     * Handles the legacy CONNECTIVITY_ACTION broadcast. On CONNECTED it restarts playback. On
     * DISCONNECTED it dims the logo to 0.2, shows the no-internet text and only the reload button,
     * then still restarts through onRestart. Other detailed states and a missing extra are
     * ignored.
     */
    val networkReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("LOG", "BroadcastReceiver")
            if (intent.action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                val ni = intent.getParcelableExtra<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO)
                if (ni != null && ni.detailedState === DetailedState.CONNECTED) {
                    Log.d("LOG", "NetworkReceiver INTERNET")
                    this@MainActivity.onRestart()
                } else if (ni != null && ni.detailedState === DetailedState.DISCONNECTED) {
                    Log.d("LOG", "NetworkReceiver No internet :(")
                    main_logo.alpha = 0.2f
                    no_internet_tv.visibility = View.VISIBLE
                    play.visibility = View.GONE
                    stop.visibility = View.GONE
                    reload.visibility = View.VISIBLE
                    this@MainActivity.onRestart()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d("LOG", "onStart")
    }

    override fun onResume() {
        super.onResume()
        Log.d("LOG", "onResume")
    }

    override fun onPause() {
        super.onPause()
        Log.d("LOG", "onPause")
    }

    override fun onStop() {
        super.onStop()
        Log.d("LOG", "onStop")
    }

    /**
     * Runs when the system brings the activity back from stopped, and also when the reload button
     * and the network receiver call it directly. Each call discards the current player and starts
     * a new one.
     */
    override fun onRestart() {
        super.onRestart()
        player.release()
        player_play(applicationContext)
        Log.d("LOG", "onRestart")
    }

    /**
     * Stops and releases the player and unregisters the receiver that onCreate registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        player.stop()
        player.release()
        unregisterReceiver(networkReceiver)
        Log.d("LOG", "onDestroy")
    }
}
