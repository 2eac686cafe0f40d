/*
 * Triggers inbox reloads by incrementing a shared revision counter; the caller passes lambdas so
 * each check reads current state instead of values captured when polling began.
 */
package com.ixviren.driver

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

suspend fun pollDriverInbox(
    currentPending: () -> Boolean,
    currentDelete: () -> Int,
    before: MutableState<Int>,
    revision: MutableState<Int>,
    currentBusy: () -> Boolean,
    currentBefore: () -> Int
) {
    if (!currentPending() && currentDelete() == 0) {
        // Moves the cursor back to the first page before the initial reload.
        before.value = 0
        revision.value += 1
    }
    delay(15_000)
    // Refresh every 15 seconds, but only while idle on the first page
    while (true) {
        if (!currentPending() && !currentBusy() && currentDelete() == 0 && currentBefore() == 0) {
            revision.value += 1
        }
        delay(15_000)
    }
}
