/*
 * Hosts the Compose driver app and ties launches to the current session. onCreate migrates the
 * session, requests notification permission once and renders DriverApp with an inbox counter.
 * Launch and new intents that open messages bump that counter only when their session tag matches
 * the stored token. onResume retries a pending online start and resumes the trip meter for the
 * current session.
 */
package com.ixviren.driver

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
  /**
   * This is Compose state passed to DriverApp, so each increment causes recomposition with a new
   * value.
   */
  private var inboxRequest by mutableStateOf(0)
  private fun handleMessageIntent(intent: Intent?) {
    val prefs = getSharedPreferences("ixviren_driver", Context.MODE_PRIVATE)
    val token = prefs.getString("token", "") ?: ""
    // A blank token means no login, so message intents are ignored; a tag made from a different
    // token does not match.
    if (intent?.action == "com.ixviren.driver.OPEN_MESSAGES" && token.isNotBlank() && intent.getStringExtra("message_session") == PushEnvelope.sessionTag(token)) {
      // The extra is removed after use, so re-handling the same intent object does not open the
      // inbox twice.
      inboxRequest++
      intent.removeExtra("message_session")
    }
  }
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent keeps getIntent pointing at the newest launch intent.
    setIntent(intent)
    handleMessageIntent(intent)
  }
  override fun onResume() {
    super.onResume()
    val prefs = getSharedPreferences("ixviren_driver", Context.MODE_PRIVATE)
    // online_intent is cleared only when start returns non-null, so a failed start leaves it set
    // and the start is retried on the next resume.
    if (prefs.getBoolean("online_intent", false) && DriverOnlineService.start(this) != null) {
      prefs.edit().putBoolean("online_intent", false).apply()
    }
    // A missing token becomes an empty string before tagging.
    TripMeterService.resume(this, PushEnvelope.sessionTag(prefs.getString("token", "") ?: ""))
  }
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // This must run before handleMessageIntent, so that a server change has already wiped the
    // token the session check reads.
    DriverSession.migrate(this)
    handleMessageIntent(intent)
    DriverAlerts.createChannel(this)
    val prefs = getSharedPreferences("ixviren_driver", Context.MODE_PRIVATE)
    // The stored flag limits the prompt to a single attempt, and below API 33 no runtime
    // notification permission is requested.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && !prefs.getBoolean("notification_permission_requested", false)) {
      prefs.edit().putBoolean("notification_permission_requested", true).apply()
      ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2002)
    }
    setContent {
      MaterialTheme(
        colorScheme = lightColorScheme(
          primary = Color(0xFF1759A6),
          onPrimary = Color.White,
          secondary = Color(0xFF187744),
          background = Color(0xFFF6F7F8),
          surface = Color.White,
          onSurface = Color(0xFF171717)
        )
      ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { DriverApp(inboxRequest) }
      }
    }
  }
}
