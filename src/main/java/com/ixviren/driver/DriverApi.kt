/*
 * Sends blocking HTTP requests to the driver REST namespace under the server address and folds
 * every outcome into a (success, text) pair. apiGet and apiPost only pick the method and an
 * optional JSON body. On success the caller gets the raw body. On failure it gets user-facing
 * Dutch text, chosen from the HTTP status and the JSON error body. runOnMain lets background work
 * hand results back to the main thread.
 */
package com.ixviren.driver

import android.content.Context
import androidx.core.content.ContextCompat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun apiGet(server: String, path: String, token: String): Pair<Boolean, String> =
    apiRequest("GET", server, path, token, null)

fun apiPost(server: String, path: String, token: String, body: JSONObject): Pair<Boolean, String> =
    apiRequest("POST", server, path, token, body)

/**
 * Blocking; the first value is the success flag, the second the body or a Dutch error text.
 */
private fun apiRequest(method: String, server: String, path: String, token: String, body: JSONObject?): Pair<Boolean, String> {
    return try {
        val connection = URL(server + "/wp-json/ixviren-driver/v1" + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            // Callers pass an empty token for login and the public config; those requests go out
            // without an Authorization header.
            if (token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request; with a 4xx or 5xx status, inputStream would
            // throw, so the error stream is read instead.
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null when there is no body; the text then becomes empty rather
            // than failing.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // This early return still runs the finally block, so the connection is always
            // disconnected.
            if (status in 200..299) return true to text
            val error = runCatching { JSONObject(text) }.getOrNull()
            val code = error?.optString("code").orEmpty()
            val message = error?.optString("message").orEmpty()
            // Order matters: a 404 always goes to ApiErrorText.notFound, even with a message.
            // Otherwise the server's message wins, and only a non-JSON or message-less body, say a
            // 500 HTML page, gives the generic "(500)" text.
            false to when {
                status == 404 -> ApiErrorText.notFound(code, message)
                message.isNotBlank() -> message
                else -> "De server gaf een fout ($status). Probeer het later opnieuw."
            }
        } finally {
            connection.disconnect()
        }
    } catch (_: IOException) {
        false to "Geen verbinding met de server. Controleer uw internetverbinding en het websiteadres."
    }
}

fun runOnMain(context: Context, block: () -> Unit) {
    // Posts the block to the main thread's executor, so it runs later, not inline, even when
    // called on the main thread.
    ContextCompat.getMainExecutor(context).execute(block)
}
