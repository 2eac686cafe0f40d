/*
 * Runs a foreground location meter for an active ride. The companion's start writes a fresh ride
 * record to TripMeterStore and launches the service. onStartCommand checks that record and the
 * fine-location permission again, posts the foreground notification and subscribes the callback
 * once. Each fix that has an accuracy goes to an accumulator seeded from the stored meters, and
 * when it reports a change the total is saved and the notification refreshed. The stored record
 * acts as the shared switch: stop clears it and ends the service, and the callback ignores fixes
 * once it is gone.
 */
package com.ixviren.driver

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * Servizio foreground che misura la distanza della corsa con la posizione precisa.
 *
 * Senza FINE_LOCATION il servizio non parte e lo stato salvato viene cancellato.
 */
class TripMeterService : Service() {
  private val channelId = "trip_meter_status"
  private val locations by lazy { LocationServices.getFusedLocationProviderClient(this) }
  /**
   * Null until the first successful onStartCommand; once set it also marks that updates are
   * already requested, so repeated start commands do not subscribe twice.
   */
  private var accumulator: TripDistanceAccumulator? = null

  private val callback = object : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
      // A cleared store means the ride was stopped, so fixes that arrive before the updates are
      // removed are dropped.
      if (TripMeterStore.current(this@TripMeterService) == null) return
      val state = accumulator ?: return
      result.locations.forEach { location ->
        if (!location.hasAccuracy()) return@forEach
        // The timestamp is elapsed realtime in milliseconds, for example 5_000_000_000 ns becomes
        // 5000 ms, so wall-clock changes do not affect it.
        val changed = state.add(TripFix(
          location.latitude,
          location.longitude,
          location.accuracy,
          location.elapsedRealtimeNanos / 1_000_000L,
        ))
        // Prefs and notification change only when the accumulator reports a change; reusing the
        // foreground id replaces the ongoing notification instead of adding one.
        if (changed) {
          TripMeterStore.update(this@TripMeterService, state.meters)
          getSystemService(NotificationManager::class.java)
            .notify(40002, notification(state.meters))
        }
      }
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // With no stored ride there is nothing to measure, for example after stop has cleared the
    // state.
    if (TripMeterStore.current(this) == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    // The permission may have been revoked since start; clearing the record makes resume return
    // early until a new start.
    if (!hasFineLocation(this)) {
      TripMeterStore.clear(this)
      stopSelf()
      return START_NOT_STICKY
    }

    val manager = getSystemService(NotificationManager::class.java)
    // Channels exist only from Android O, and creating one that already exists on a later start
    // command leaves it in place.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        channelId,
        "Ritafstand",
        NotificationManager.IMPORTANCE_LOW,
      ).apply { setShowBadge(false) }
      manager.createNotificationChannel(channel)
    }

    try {
      // This can throw a RuntimeException, for example when a foreground service may not start
      // from the background; the catch below handles it.
      startForeground(
        40002,
        notification(TripMeterStore.current(this)?.meters ?: 0.0),
      )
      if (accumulator == null) {
        // Seeding with the stored meters lets a recreated service continue the total instead of
        // restarting at zero.
        accumulator = TripDistanceAccumulator(TripMeterStore.current(this)?.meters ?: 0.0)
        // Requests high-accuracy fixes about every 4 s, accepting them as often as every 2 s.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 4_000L)
          .setMinUpdateIntervalMillis(2_000L)
          .build()
        // Callbacks run on the main looper, the same thread as onStartCommand, so the accumulator
        // is only touched from one thread.
        locations.requestLocationUpdates(request, callback, Looper.getMainLooper())
      }
    } catch (_: RuntimeException) {
      // Se il foreground service non può partire, il misuratore si ferma e lo stato viene cancellato.
      TripMeterStore.clear(this)
      stopSelf()
      return START_NOT_STICKY
    }
    // The system will not recreate the service after the process dies; resume is the way to
    // restart it.
    return START_NOT_STICKY
  }

  /**
   * Tapping the notification opens MainActivity; with the same request code and
   * FLAG_UPDATE_CURRENT one PendingIntent is reused.
   */
  private fun notification(meters: Double): Notification =
    NotificationCompat.Builder(this, channelId)
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setContentTitle("Ritafstand: ${TripMeterStore.format(meters)}")
      .setContentText("Tik om terug te gaan naar de rit")
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(
        PendingIntent.getActivity(
          this,
          40002,
          Intent(this, MainActivity::class.java),
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
      )
      .build()

  override fun onDestroy() {
    locations.removeLocationUpdates(callback)
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  companion object {
    fun hasFineLocation(context: Context): Boolean =
      ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns null on success or a user-facing message on failure; the store is written before the
     * launch so onStartCommand finds the ride, and it is cleared if the launch throws.
     */
    fun start(context: Context, rideId: Int, session: String): String? {
      if (!hasFineLocation(context)) {
        return "Sta precieze locatie toe om de ritafstand te meten."
      }
      TripMeterStore.start(context, rideId, session)
      return try {
        ContextCompat.startForegroundService(context, Intent(context, TripMeterService::class.java))
        null
      } catch (_: RuntimeException) {
        TripMeterStore.clear(context)
        "De afstandsteller kon niet starten. Controleer de locatietoestemming."
      }
    }

    fun resume(context: Context, session: String) {
      // Does nothing for another session, no ride or no permission, and discards any failure of
      // the launch.
      if (TripMeterStore.current(context)?.session != session || !hasFineLocation(context)) return
      runCatching {
        ContextCompat.startForegroundService(context, Intent(context, TripMeterService::class.java))
      }
    }

    /**
     * Reads the total before clearing, since clear erases it, and returns null if no ride was
     * active.
     */
    fun stop(context: Context): Double? {
      val meters = TripMeterStore.current(context)?.meters
      TripMeterStore.clear(context)
      context.stopService(Intent(context, TripMeterService::class.java))
      return meters
    }
  }
}
