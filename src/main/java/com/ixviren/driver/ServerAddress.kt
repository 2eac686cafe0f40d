package com.ixviren.driver

import java.net.URI

object ServerAddress {
    /**
     * Adds https:// when no scheme is given and drops a trailing slash; throws for anything else
     * than an http or https address with a host.
     */
    fun normalize(text: String): String {
        val trimmed = text.trim()
        val address = if ("://" in trimmed) trimmed else "https://$trimmed"
        val uri = runCatching { URI(address) }.getOrNull()
        if (uri == null || uri.scheme?.lowercase() !in listOf("http", "https") || uri.host.isNullOrBlank()) {
            throw IllegalArgumentException("Ongeldig websiteadres. Gebruik bijvoorbeeld https://uwcentrale.nl.")
        }
        return address.removeSuffix("/")
    }
}
