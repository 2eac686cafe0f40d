/*
 * Builds a DriverCancellation through fromFields from a JSON event, using "Klant" for a missing
 * name and an empty pickup; the result may be null.
 */
package com.ixviren.driver

import org.json.JSONObject

fun parseDriverCancellation(json: JSONObject): DriverCancellation? = DriverCancellation.fromFields(
    type = json.optString("event_type"),
    id = json.optInt("id"),
    rideId = json.optInt("ride_id"),
    name = json.optString("customer_name", "Klant"),
    pickup = json.optString("pickup", ""),
)
