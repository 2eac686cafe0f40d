/*
 * Sends the given action for one message id as a JSON body to the server.
 */
package com.ixviren.driver

import org.json.JSONObject

suspend fun postMessageAction(server: String, token: String, id: Int, kind: String) =
    apiPost(server, "/app/messages/action", token, JSONObject().put("id", id).put("action", kind))
