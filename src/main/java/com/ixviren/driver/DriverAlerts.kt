/*
 * Posts and suppresses the driver's Android notifications for central messages, new ride offers,
 * customer cancellations and test pushes, and reports why they might stay silent. Each account is
 * keyed by a SHA-256 hex of its token, used both as part of the notification tag and to name a
 * seen-ID record in the "driver_alerts" preferences, so an ID still recorded there is skipped.
 * Message, offer and test alerts go through post(), which checks permission, ensures the channels
 * exist and reports success. The seen record is written only after a successful post, so a failed
 * alert is tried again on the next call. The synchronized methods serialize these
 * read-modify-write updates.
 */
package com.ixviren.driver

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.security.MessageDigest

object DriverAlerts {
    /**
     * Channel IDs are fixed because Android keeps the user's sound and importance choices per ID;
     * a different ID would create a fresh channel with these defaults.
     */
    private const val CANCELLATIONS_CHANNEL = "ride_cancellations_v1"
    private const val NEW_RIDES_CHANNEL = "ride_requests_v1"
    private const val MESSAGES_CHANNEL = "central_messages_v1"
    /**
     * Hex-encodes the SHA-256 of the token, giving 64 lowercase characters; the same token always
     * yields the same key, so tags and preference keys stay stable without holding the token
     * itself.
     */
    fun accountKey(token: String): String = MessageDigest.getInstance("SHA-256")
        .digest(token.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * Registers three high-importance channels with vibration and the default notification sound,
     * and returns at once below API 26, where channels do not exist. Creating an existing channel
     * again does not reset settings the user changed, so callers can run it before every check or
     * post.
     */
    fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        NotificationChannel(CANCELLATIONS_CHANNEL, "Geannuleerde ritten", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Meldingen wanneer een klant een geaccepteerde rit annuleert"
            enableVibration(true)
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
        }.also {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(it)
        }
        NotificationChannel(NEW_RIDES_CHANNEL, "Nieuwe ritaanvragen", NotificationManager.IMPORTANCE_HIGH).apply {
            enableVibration(true)
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
        }.also {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(it)
        }
        NotificationChannel(MESSAGES_CHANNEL, "Berichten van de centrale", NotificationManager.IMPORTANCE_HIGH).apply {
            enableVibration(true)
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
        }.also { context.getSystemService(NotificationManager::class.java).createNotificationChannel(it) }
    }

    // Returns a reason why alerts may stay silent, or an empty string.
    fun problem(context: Context): String {
        // Channels are created first so the lookups below find them on a fresh install.
        createChannel(context)
        // Checks run from the broadest block to the narrowest, and the first hit is returned:
        // runtime permission on API 33+, the app-wide switch, each channel, ringer and volume,
        // then Do Not Disturb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return "Meldingen zijn niet toegestaan. Open Meldingsinstellingen."
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return "Appmeldingen staan uit. Open Meldingsinstellingen."
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java)
            for (id in listOf(CANCELLATIONS_CHANNEL, NEW_RIDES_CHANNEL, MESSAGES_CHANNEL)) {
                val channel = manager.getNotificationChannel(id) ?: continue
                // Importance below DEFAULT plays no sound, and a null sound means the user picked
                // silence for that channel.
                if (channel.importance < NotificationManager.IMPORTANCE_DEFAULT || channel.sound == null) {
                    return "Geluid staat uit voor ${channel.name}. Open Meldingsinstellingen."
                }
            }
        }
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A vibrate or silent ringer mode, or a notification volume of 0, mutes every channel at
        // once.
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
            audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0
        ) return "De telefoon staat stil of het meldingsvolume staat op nul."
        val filter = context.getSystemService(NotificationManager::class.java).currentInterruptionFilter
        // UNKNOWN is treated like ALL, so only an active Do Not Disturb level is reported.
        if (filter != NotificationManager.INTERRUPTION_FILTER_ALL &&
            filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
        ) return "Niet storen staat aan; dit kan meldingsgeluid tegenhouden."
        return ""
    }

    /**
     * Returns true only when notify() ran without a SecurityException; callers use this to decide
     * whether to record the ID as seen. Tag plus id identify the notification, so posting again
     * with the same pair replaces it.
     */
    private fun post(
        context: Context,
        tag: String,
        id: Int,
        channel: String,
        title: String,
        text: String,
        messageSession: String? = null,
    ): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return false
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return false
        createChannel(context)
        // For a central message the intent opens the specific conversation.
        val intent = Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        // The data URI carries session and ID, which makes each message intent distinct when the
        // system compares pending intents, so two conversations do not share one PendingIntent.
        if (messageSession != null) {
            intent.action = "com.ixviren.driver.OPEN_MESSAGES"
            intent.data = Uri.parse("ribotaxi://messages/$messageSession/$id")
            intent.putExtra("message_session", messageSession)
        }
        // The id as request code separates pending intents per notification; FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing one, and FLAG_IMMUTABLE is required when targeting
        // API 31+.
        val pending = PendingIntent.getActivity(
            context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // VISIBILITY_PRIVATE hides the text on a locked screen, and auto-cancel removes the
        // notification once tapped.
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        return try {
            manager.notify(tag, id, notification)
            true
        } catch (_: SecurityException) {
            // The driver may disable notifications between the status check and
            // notify().
            false
        }
    }

    /**
     * Synchronized so two callers cannot both read the seen set before either writes it, which
     * would post the same message twice.
     */
    @Synchronized
    fun centralMessage(context: Context, token: String, messageId: Int) {
        val session = context.getSharedPreferences("ixviren_driver", Context.MODE_PRIVATE)
        // A token that differs from the one saved for the current session is ignored, so alerts
        // for another account are dropped.
        if (token.isBlank() || session.getString("token", "") != token) return
        val state = context.getSharedPreferences("driver_alerts", Context.MODE_PRIVATE)
        val key = "messages_${accountKey(token)}"
        val seen = state.getStringSet(key, emptySet()).orEmpty()
        if (messageId.toString() in seen) return
        // The session passed is the account hash, so the raw token is not placed in the intent.
        if (post(
                context, key, messageId, MESSAGES_CHANNEL,
                "Bericht van de centrale",
                "U heeft een nieuw bericht. Tik om Berichten te openen.",
                accountKey(token),
            )) {
            // The new ID is listed first so take(512) always keeps it; with 512 stored IDs, 513 go
            // in and one older ID is dropped.
            state.edit().putStringSet(key, (listOf(messageId.toString()) + seen).take(512).toSet()).apply()
        }
    }

    /**
     * Zero and negative IDs are skipped; the tag matches the one centralMessage posts under.
     */
    fun dismissCentralMessage(context: Context, token: String, messageId: Int) {
        if (token.isBlank() || messageId <= 0) return
        NotificationManagerCompat.from(context).cancel("messages_${accountKey(token)}", messageId)
    }

    fun dismissCentralMessages(context: Context, token: String) {
        if (token.isBlank()) return
        val key = "messages_${accountKey(token)}"
        val seen = context.getSharedPreferences("driver_alerts", Context.MODE_PRIVATE)
            .getStringSet(key, emptySet()).orEmpty()
        val manager = NotificationManagerCompat.from(context)
        // Cancels every ID still in the account's seen set; the set itself is kept, so
        // centralMessage will not post these again.
        seen.mapNotNull { it.toIntOrNull() }.forEach { manager.cancel(key, it) }
    }

    /**
     * Keeps one summary notification per account, id 0, for rides whose OfferAlertKey is not yet
     * in the seen set.
     */
    @Synchronized
    fun showNewRides(context: Context, token: String, rides: List<Ride>) {
        val session = context.getSharedPreferences("ixviren_driver", Context.MODE_PRIVATE)
        if (token.isBlank() || session.getString("token", "") != token) return
        val key = "offers_${accountKey(token)}"
        val manager = NotificationManagerCompat.from(context)
        // An empty list means no open offers, so the summary is removed.
        if (rides.isEmpty()) {
            manager.cancel(key, 0)
            return
        }
        val state = context.getSharedPreferences("driver_alerts", Context.MODE_PRIVATE)
        val seen = state.getStringSet(key, emptySet()).orEmpty()
        val keys = rides.map { OfferAlertKey.of(it.id, it.offerVersion) }
        // keys is index-aligned with rides, so filterIndexed tests each ride against its own key.
        val unseen = rides.filterIndexed { index, _ -> keys[index] !in seen }
        if (unseen.isEmpty()) return
        val newest = unseen.first()
        // Example: three rides with one already seen give the title "2 nieuwe ritaanvragen" and
        // the route of the first unseen ride in list order.
        val title = if (unseen.size == 1) "Nieuwe ritaanvraag" else "${unseen.size} nieuwe ritaanvragen"
        val text = "${newest.pickup} naar ${newest.dropoff}"
        if (post(context, key, 0, NEW_RIDES_CHANNEL, title, text)) {
            // Current keys go in front, then older ones; distinct drops repeats before take(512)
            // caps the set.
            state.edit().putStringSet(key, (keys + seen).distinct().take(512).toSet()).apply()
        }
    }

    /**
     * Posts under its own tag and id -1 so it does not replace a real alert, then lets a problem()
     * warning win over the post result, since a posted notification can still be silent.
     */
    fun test(context: Context): String {
        val posted = post(
            context,
            "notification-test", -1, NEW_RIDES_CHANNEL,
            "Testmelding Taxi Chauffeur",
            "Dit is het meldingsgeluid voor een nieuwe ritaanvraag.",
        )
        val warning = problem(context)
        return when {
            warning.isNotBlank() -> warning
            posted -> "Testmelding verstuurd. Hoort u geen geluid? Controleer het gekozen geluid in Meldingsinstellingen."
            else -> "De testmelding kon niet worden getoond."
        }
    }

    /**
     * Shares the offers_ seen set and id 0 with showNewRides, so an offer alerted by either is
     * skipped by the other, and this post replaces the summary notification. Unlike showNewRides
     * it does not compare the token with the saved session.
     */
    @Synchronized
    fun showOffer(context: Context, token: String, rideId: Int, version: String) {
        val key = "offers_${accountKey(token)}"
        val state = context.getSharedPreferences("driver_alerts", Context.MODE_PRIVATE)
        val seen = state.getStringSet(key, emptySet()).orEmpty()
        val offer = OfferAlertKey.of(rideId, version)
        if (offer in seen) return
        if (post(
                context, key, 0, NEW_RIDES_CHANNEL,
                "Nieuwe ritaanvraag",
                "Open de app om de rit te bekijken. Beschikbaarheid wordt bij openen gecontroleerd."
            )) {
            state.edit().putStringSet(key, (listOf(offer) + seen).take(512).toSet()).apply()
        }
    }

    /**
     * Only the last push ID is stored, so a repeat delivery of the same push is ignored; id -2
     * keeps it apart from the other alerts.
     */
    @Synchronized
    fun remoteTest(context: Context, token: String, pushId: String) {
        val state = context.getSharedPreferences("driver_alerts", Context.MODE_PRIVATE)
        val key = "remote_test_${accountKey(token)}"
        if (pushId.isBlank() || state.getString(key, "") == pushId) return
        if (post(
                context, key, -2, NEW_RIDES_CHANNEL,
                "Firebase-test ontvangen",
                "De testmelding van de centrale is op deze telefoon aangekomen."
            )) {
            state.edit().putString(key, pushId).apply()
        }
    }

    /**
     * Posts a customer cancellation directly rather than through post(), adding setOnlyAlertOnce;
     * the tag is the bare account hash and the id is the event ID.
     */
    @Synchronized
    fun show(context: Context, token: String, event: DriverCancellation) {
        val session = context.getSharedPreferences("ixviren_driver", Context.MODE_PRIVATE)
        if (token.isBlank() || session.getString("token", "") != token) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        createChannel(context)

        val key = accountKey(token)
        val state = context.getSharedPreferences("driver_alerts", Context.MODE_PRIVATE)
        val ids = state.getStringSet(key, emptySet()).orEmpty()
        // An ID here was either shown before or marked by dismiss().
        if (event.id.toString() in ids) return

        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Using the event ID as request code keeps one PendingIntent per cancellation.
        val pending = PendingIntent.getActivity(
            context,
            event.id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CANCELLATIONS_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Rit geannuleerd door de klant")
            .setContentText("${event.customerName} - ${event.pickup}")
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    "${event.customerName}\nOphaalplaats: ${event.pickup}\nRijd niet verder naar de ophaalplaats."
                )
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        try {
            // One tag per driver account plus the cancellation ID prevents
            // duplicate alerts. The bounded seen-set avoids unbounded
            // preference growth.
            manager.notify(key, event.id, notification)
            // Reached only if notify() did not throw. IDs are ordered by numeric value, and the
            // 256 largest are kept, with non-numeric entries counted as 0. Example: stored 1..256
            // plus a new 300 keeps 2..256 and 300, dropping 1.
            state.edit()
                .putStringSet(
                    key,
                    (ids + event.id.toString())
                        .sortedByDescending { it.toIntOrNull() ?: 0 }
                        .take(256)
                        .toSet(),
                )
                .apply()
        } catch (_: SecurityException) {
            // The driver may disable notifications between the status check and
            // notify().
        }
    }

    /**
     * Records the ID as seen before cancelling, so a cancellation dismissed here is not alerted
     * later even if show() has not run for it yet; it uses the same 256-largest cap as show().
     */
    @Synchronized
    fun dismiss(context: Context, token: String, eventId: Int) {
        val state = context.getSharedPreferences("driver_alerts", Context.MODE_PRIVATE)
        val key = accountKey(token)
        val ids = state.getStringSet(key, emptySet()).orEmpty()
        state.edit()
            .putStringSet(
                key,
                (ids + eventId.toString()).sortedByDescending { it.toIntOrNull() ?: 0 }.take(256).toSet(),
            )
            .apply()
        // Uses the same bare account-hash tag that show() posts under, so the matching
        // notification is removed.
        NotificationManagerCompat.from(context).cancel(accountKey(token), eventId)
    }

    fun clearNotifications(context: Context) {
        // Removes all active notifications produced by this app.
        NotificationManagerCompat.from(context).cancelAll()
    }
}
