/*
 * Loads one messages page, passing the cursor as the before parameter.
 */
package com.ixviren.driver

suspend fun fetchMessagesPage(server: String, cursor: Int, token: String) =
    apiGet(server, "/app/messages?before=$cursor", token)
