/*
 * Closes the given drawer, suspending until the close animation ends.
 */
package com.ixviren.driver

import androidx.compose.material3.DrawerState

suspend fun driverShellCloseDrawer(drawer: DrawerState) {
    drawer.close()
}
