/*
 * Hides the chosen history keys on the server on the IO dispatcher, then updates the caller's
 * Compose state from the returned success flag or message.
 */
package com.ixviren.driver

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteSelectedHistory(
    context: Context,
    server: String,
    token: String,
    keys: List<String>,
    selected: MutableState<Set<String>>,
    page: MutableState<Int>,
    revision: MutableState<Int>,
    error: MutableState<String>,
    deleting: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>
) {
    val result = withContext(Dispatchers.IO) {
        hideHistory(server, token, keys)
    }
    // Só aplica o resultado se a sessão ainda for a mesma da chamada.
    if (DriverSession.matches(context, server, token)) {
        if (result.first) {
            selected.value = emptySet()
            // Page returns to 1, and revision is incremented so the state still changes when page
            // was already 1.
            page.value = 1
            revision.value++
        } else {
            error.value = result.second
        }
    }
    // These two flags are reset whether or not the session still matches.
    deleting.value = false
    confirmDelete.value = false
}
