package com.ixviren.driver

object PushEnvelope {
    /**
     * The same hex SHA-256 that DriverAlerts uses as the account key of a token.
     */
    fun sessionTag(token: String): String = DriverAlerts.accountKey(token)

    /**
     * True only for a push meant for this server, session and driver that has not expired.
     */
    fun accepts(data: Map<String, String>, server: String, token: String, driverId: Int, nowSeconds: Long): Boolean =
        token.isNotBlank() && driverId > 0 &&
            data["server"] == server &&
            data["session"] == sessionTag(token) &&
            data["driver_id"]?.toIntOrNull() == driverId &&
            (data["expires_at"]?.toLongOrNull() ?: return false) >= nowSeconds
}
