/*
 * Launches the app and waits, up to idleUntil's default ten seconds, until all four station names
 * appear among the visible texts on screen.
 */
package com

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherShowsTheShippedStations() {
        val activity = launchApp()
        val names = listOf("City Talk", "Rock FM", "Jazz Lounge", "Weather Line")
        assertTrue(idleUntil { texts(activity.window.decorView).containsAll(names) })
    }
}
