/*
 * Opens the given drawer, suspending until the open animation ends.
 */
package com.ixviren.driver

import androidx.compose.material3.DrawerState

suspend fun driverShellOpenDrawer(drawer: DrawerState) {
        drawer.open()
    }
