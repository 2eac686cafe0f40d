/*
 * Turns a not-found server error into Dutch text for the driver: two known codes get fixed
 * messages, otherwise the server's own message, else a generic hint.
 */
package com.ixviren.driver

object ApiErrorText {
    fun notFound(code: String, message: String): String = when {
        code == "message_missing" ->
            "Dit bericht is ingetrokken of verwijderd. De inbox wordt vernieuwd."

        code == "rest_no_route" ->
            "Deze appfunctie is niet beschikbaar op de server. Controleer het serveradres en de actieve WordPress-plugin."

        message.isNotBlank() -> message
        else -> "De serverpagina is niet gevonden. Controleer het serveradres en probeer opnieuw."
    }
}
