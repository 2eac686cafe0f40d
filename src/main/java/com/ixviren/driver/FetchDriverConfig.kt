/*
 * Fetches app configuration from the server with an empty token.
 */
package com.ixviren.driver

suspend fun fetchDriverConfig(server: String) = apiGet(server, "/app/config", "")
