// Replacement for the driver-service (a WordPress site with the driver plugin), which cannot be had
// here. It serves the calls of the app's API (../shared/API.md) on the JDK's HTTP server at
// 127.0.0.1, keeping its state in memory, loaded from a JSON data file (stubs/driver-service.json
// is the demo one). Every answer comes from that state and the calls made so far; the central's own
// actions (a new message, a cancellation, a ride) are made with change { } while it runs.
package driverservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class DriverServiceStub(dataFile: File, port: Int = 0) {
  private val data = JSONObject(dataFile.readText())
  // Issued app tokens and their driver ids; clearing it ends every session.
  private val tokens: JSONObject get() = data.getJSONObject("tokens")
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
  val address: String get() = "http://127.0.0.1:${server.address.port}"

  private class Failure(val status: Int, val code: String, message: String) : Exception(message)

  init {
    server.createContext("/") { exchange -> handle(exchange) }
    server.start()
  }

  fun stop() = server.stop(0)

  /** Reads or changes the state as the central would, between calls. */
  @Synchronized
  fun <T> change(block: (JSONObject) -> T): T = block(data)

  @Synchronized
  private fun handle(exchange: HttpExchange) {
    val (status, answer) = try {
      200 to route(exchange)
    } catch (failure: Failure) {
      // Error bodies here hold only code and message, while WordPress REST errors also carry a
      // data object with the HTTP status, so app code that reads that status from the body finds
      // nothing in this stub.
      failure.status to JSONObject().put("code", failure.code).put("message", failure.message)
    }
    val bytes = answer.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun route(exchange: HttpExchange): JSONObject {
    // The prefix is stripped if present, so a path without it is routed the same way. A WordPress
    // site serves these routes only under its REST base, /wp-json or ?rest_route=.
    val path = exchange.requestURI.path.removePrefix("/wp-json/ixviren-driver/v1")
    val query = exchange.requestURI.query.orEmpty().split("&").mapNotNull {
      it.split("=", limit = 2).takeIf { pair -> pair.size == 2 }?.let { (key, value) -> key to value }
    }.toMap()
    val body = if (exchange.requestMethod == "POST") {
      exchange.requestBody.bufferedReader().readText().ifBlank { "{}" }.let(::JSONObject)
    } else JSONObject()
    val route = exchange.requestMethod + " " + path
    when (route) {
      "POST /app/login" -> return login(body)
      "GET /app/config" -> return data.getJSONObject("config")
    }
    val driver = driverFor(exchange)
    val id = driver.getInt("id")
    return when {
      route == "POST /app/sync" -> sync(driver, body)
      route.matches(Regex("POST /app/events/\\d+/ack")) -> {
        val eventId = path.split("/")[3].toInt()
        if (!remove("events") { it.getInt("id") == eventId && it.getInt("driver_id") == id }) {
          throw Failure(404, "event_missing", "Deze melding bestaat niet meer.")
        }
        JSONObject()
      }
      route == "GET /app/messages" -> messages(id, query["before"]?.toIntOrNull() ?: 0)
      route == "POST /app/messages/action" -> messageAction(id, body)
      route == "GET /app/history" -> history(id, query["page"]?.toIntOrNull() ?: 1)
      route == "POST /app/history/hide" -> {
        val keys = body.optJSONArray("keys") ?: JSONArray()
        val hidden = (0 until keys.length()).map { keys.getString(it) }.toSet()
        remove("history") { it.getInt("driver_id") == id && it.getString("key") in hidden }
        JSONObject()
      }
      route == "POST /app/password" -> changePassword(exchange, driver, body)
      route == "POST /app/report/customer" -> {
        if (!body.optBoolean("confirm") || body.optString("reason").isBlank()) {
          throw Failure(400, "report_invalid", "Kies een reden en bevestig de melding.")
        }
        data.getJSONArray("reports").put(JSONObject(body.toString()).put("driver_id", id))
        JSONObject()
      }
      else -> throw Failure(404, "rest_no_route", "Geen route gevonden die overeenkomt met de URL en aanvraagmethode.")
    }
  }

  private fun objects(name: String): List<JSONObject> {
    val array = data.getJSONArray(name)
    return (0 until array.length()).map { array.getJSONObject(it) }
  }

  private fun remove(name: String, match: (JSONObject) -> Boolean): Boolean {
    val kept = objects(name).filterNot(match)
    val removed = kept.size < data.getJSONArray(name).length()
    data.put(name, JSONArray(kept))
    return removed
  }

  /** A copy of an entry as the app sees it, without the driver it belongs to. */
  private fun withoutOwner(item: JSONObject) = JSONObject(item.toString()).apply { remove("driver_id") }

  private fun unread(id: Int) = objects("messages").count { it.getInt("driver_id") == id && it.isNull("read_at") }

  private fun bearer(exchange: HttpExchange) =
    exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")

  private fun issueToken(driverId: Int) = UUID.randomUUID().toString().also { tokens.put(it, driverId) }

  private fun driverFor(exchange: HttpExchange): JSONObject {
    val id = tokens.optInt(bearer(exchange)).takeIf { it > 0 } ?: throw Failure(401, "rest_forbidden", "Uw sessie is verlopen. Log opnieuw in.")
    return objects("drivers").first { it.getInt("id") == id }
  }

  private fun login(body: JSONObject): JSONObject {
    val driver = objects("drivers").firstOrNull {
      it.getString("login") == body.optString("login") && it.getString("password") == body.optString("password")
    } ?: throw Failure(403, "invalid_login", "Onjuiste gebruikersnaam of wachtwoord.")
    return JSONObject().put("app_token", issueToken(driver.getInt("id")))
      .put("driver", JSONObject().put("id", driver.getInt("id")).put("name", driver.getString("name")))
  }

  private fun ride(ride: JSONObject) = JSONObject()
    .put("id", ride.getInt("id")).put("offer_version", ride.getInt("offer_version"))
    .put("pickup", ride.getString("pickup")).put("dropoff", ride.getString("dropoff"))
    .put("customer_name", ride.getString("customer_name"))

  private fun sync(driver: JSONObject, body: JSONObject): JSONObject {
    val id = driver.getInt("id")
    val online = body.optBoolean("online")
    driver.put("online", online).put("fcm_token", body.optString("fcm_token"))
    if (body.has("lat") && body.has("lng")) driver.put("lat", body.getDouble("lat")).put("lng", body.getDouble("lng"))
    val rides = objects("rides")
    val active = rides.firstOrNull { it.optInt("driver_id") == id }
    val available = if (online) rides.filter { it.optInt("driver_id") == 0 }.map(::ride) else emptyList()
    val events = objects("events").filter { it.getInt("driver_id") == id }.map(::withoutOwner)
    return JSONObject()
      .put("ride", active?.let(::ride) ?: JSONObject.NULL)
      .put("rides", JSONArray(available))
      .put("events", JSONArray(events))
      .put("driver", JSONObject().put("id", id).put("name", driver.getString("name")))
      .put("unread_messages", unread(id))
      .put("driver_status", if (!online) "offline" else if (active != null) "busy" else "available")
  }

  private fun messages(id: Int, before: Int): JSONObject {
    val mine = objects("messages").filter { it.getInt("driver_id") == id }.sortedByDescending { it.getInt("id") }
    val older = mine.filter { before <= 0 || it.getInt("id") < before }
    val page = older.take(PAGE).map(::withoutOwner)
    return JSONObject().put("messages", JSONArray(page)).put("has_more", older.size > PAGE)
      .put("unread", unread(id))
  }

  private fun messageAction(id: Int, body: JSONObject): JSONObject {
    val messageId = body.optInt("id")
    val message = objects("messages").firstOrNull { it.getInt("id") == messageId && it.getInt("driver_id") == id }
      ?: throw Failure(404, "message_missing", "Bericht niet gevonden.")
    when (body.optString("action")) {
      "read" -> if (message.isNull("read_at")) message.put("read_at", "2026-12-16 12:00:00")
      "delete" -> remove("messages") { it.getInt("id") == messageId }
      else -> throw Failure(400, "action_invalid", "Onbekende actie.")
    }
    return JSONObject().put("unread", unread(id))
  }

  private fun history(id: Int, page: Int): JSONObject {
    val mine = objects("history").filter { it.getInt("driver_id") == id }.sortedByDescending { it.getString("date") }
    val items = mine.drop((page - 1).coerceAtLeast(0) * PAGE).take(PAGE).map(::withoutOwner)
    return JSONObject().put("items", JSONArray(items)).put("has_more", mine.size > page * PAGE)
  }

  private fun changePassword(exchange: HttpExchange, driver: JSONObject, body: JSONObject): JSONObject {
    if (body.optString("current_password") != driver.getString("password")) {
      throw Failure(403, "wrong_password", "Het huidige wachtwoord klopt niet.")
    }
    driver.put("password", body.getString("new_password"))
    tokens.remove(bearer(exchange))
    return JSONObject().put("app_token", issueToken(driver.getInt("id")))
  }

  private companion object {
    const val PAGE = 10
  }
}
