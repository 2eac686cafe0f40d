package com.ixviren.driver

// Lê a configuração pública do app no servidor, sem token.
fun fetchCentralContact(server: String): Pair<Boolean, String> =
    apiGet(server, "/app/config", "")
