package com.ixviren.driver

import org.json.JSONArray
import org.json.JSONObject

// Envia os códigos marcados para o servidor ocultar do histórico.
fun hideHistory(
    server: String,
    token: String,
    keys: List<String>
): Pair<Boolean, String> {
    // An empty keys list still sends a request, with body {"keys": []}.
    return apiPost(
        server,
        "/app/history/hide",
        token,
        JSONObject().put("keys", JSONArray(keys))
    )
}
