/*
 * Foreground service that keeps a driver marked online. onStartCommand checks the stored online
 * intent, token and location permission, then posts an ongoing notification. On the first start it
 * also subscribes to location updates and schedules a 20-second heartbeat to DriverSync, and the
 * two share the latest fix through a volatile field. Any failure clears online_intent and stops
 * the service. Removing the task sends one final post, and onDestroy releases location updates and
 * the executor.
 */
package com.ixviren.driver

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class DriverOnlineService : Service() {
    companion object {
        private const val NOTIFICATION_ID = 40001
        /**
         * Returns null on success or a Dutch message for the user; without location permission the
         * service is never started.
         */
        fun start(context: Context): String? {
            if (!hasLocation(context)) return "Sta locatiegebruik toe om online te gaan."
            return try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, DriverOnlineService::class.java)
                )
                null
            } catch (_: RuntimeException) {
                "De achtergrondservice kon niet starten. Open de app opnieuw en controleer de toestemmingen."
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DriverOnlineService::class.java))
        }

        fun hasLocation(context: Context) = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * One thread runs both the heartbeats and the final post from onTaskRemoved, so these never
     * overlap.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val locations by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * Keeps repeated onStartCommand calls from registering location updates and heartbeats twice.
     */
    private var started = false
    /**
     * Written by the callback on the main looper and read on the executor thread, hence volatile.
     */
    @Volatile private var location: Location? = null
    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            location = result.lastLocation
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences("ixviren_driver", Context.MODE_PRIVATE)
        // Without online intent or a token there is nothing to do, so the flag is left as it is.
        if (!prefs.getBoolean("online_intent", false)
                || prefs.getString("token", "").isNullOrBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (!hasLocation(this)) {
            // Clearing the flag makes later starts stop at the first check while permission is
            // missing.
            prefs.edit().putBoolean("online_intent", false).apply()
            stopSelf()
            return START_NOT_STICKY
        }
        val channelId = "driver_online_status_v2"
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(
            NotificationChannel(channelId, "Online-status", NotificationManager.IMPORTANCE_LOW)
                .apply { setShowBadge(false) }
        )
        val open = PendingIntent.getActivity(this, NOTIFICATION_ID,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Taxi Chauffeur online")
            .setContentText("Ritmeldingen actief")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        try {
            // Android can refuse promotion to the foreground, for example when the service is
            // started from the background, and then the online state is given up.
            startForeground(NOTIFICATION_ID, notification)
        } catch (_: RuntimeException) {
            prefs.edit().putBoolean("online_intent", false).apply()
            stopSelf()
            return START_NOT_STICKY
        }
        if (!started) {
            started = true
            try {
                // Updates are requested about every 20 seconds and no faster than every 10.
                locations.requestLocationUpdates(
                    LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 20_000)
                        .setMinUpdateIntervalMillis(10_000).build(),
                    callback, Looper.getMainLooper()
                )
            } catch (_: SecurityException) {
                prefs.edit().putBoolean("online_intent", false).apply()
                stopSelf()
                return START_NOT_STICKY
            }
            // The first run is immediate, and each later run starts 20 seconds after the previous
            // one ends, so a slow post delays the next heartbeat.
            executor.scheduleWithFixedDelay({
                if (!prefs.getBoolean("online_intent", false)) {
                    stopSelf()
                    return@scheduleWithFixedDelay
                }
                val server = prefs.getString("server_url", "") ?: ""
                val token = prefs.getString("token", "") ?: ""
                if (server.isBlank() || token.isBlank()) {
                    stopSelf()
                    return@scheduleWithFixedDelay
                }
                val body = JSONObject().put("heartbeat_only", true)
                // Only send a position younger than 60 seconds
                val fresh = location?.takeIf {
                    SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos <
                        60_000_000_000L
                }
                if (fresh != null)
                    body.put("lat", fresh.latitude).put("lng", fresh.longitude)
                // Errors are swallowed because an exception thrown from a periodic task would
                // cancel all further runs.
                runCatching { DriverSync.post(this, server, token, body) }
            }, 0, 20, TimeUnit.SECONDS)
        }
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val prefs = getSharedPreferences("ixviren_driver", Context.MODE_PRIVATE)
        val server = prefs.getString("server_url", "") ?: ""
        val token = prefs.getString("token", "") ?: ""
        // Server and token are read first; with the flag cleared, any heartbeat that runs later
        // also stops the service.
        prefs.edit().putBoolean("online_intent", false).apply()
        executor.execute {
            // Runs on the executor, so stopSelf waits until this empty-body post has finished.
            runCatching { DriverSync.post(this, server, token, JSONObject()) }
            stopSelf()
        }
    }

    override fun onDestroy() {
        locations.removeLocationUpdates(callback)
        // shutdown rejects new tasks and by default cancels the periodic heartbeat, but lets tasks
        // that are already queued finish.
        executor.shutdown()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
