/*
 * Holds a ride offer as parsed from server JSON, and shows a labelled ride detail line.
 * OfferAlertKey gives one key per ride and offer version.
 */
package com.ixviren.driver

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import org.json.JSONObject

data class Ride(
    val id: Int,
    val offerVersion: String,
    val pickup: String,
    val dropoff: String,
    val customerName: String
)

/**
 * optInt and optString fill missing fields with 0 and an empty string, so parsing never fails on
 * an absent key.
 */
fun parseRide(json: JSONObject): Ride = Ride(
    id = json.optInt("id"),
    offerVersion = json.optString("offer_version"),
    pickup = json.optString("pickup"),
    dropoff = json.optString("dropoff"),
    customerName = json.optString("customer_name"),
)

object OfferAlertKey {
    /**
     * A sync's ride and a push offer for the same ride and version give the same key.
     */
    fun of(rideId: Int, version: String): String = "$rideId:$version"
}

@Composable
fun RideDetail(label: String, value: String) {
    Text(buildAnnotatedString {
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("$label: ") }
        append(value)
    })
}
