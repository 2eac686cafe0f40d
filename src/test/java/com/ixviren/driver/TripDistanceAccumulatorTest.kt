package com.ixviren.driver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripDistanceAccumulatorTest {
    @Test fun inaccurateJitteringAndJumpingFixesAddNothing() {
        val trip = TripDistanceAccumulator(100.0)
        // Less accurate than 50 m: not even the start point.
        assertFalse(trip.add(TripFix(52.1, 5.0, 80f, 0)))
        assertFalse(trip.add(TripFix(52.0, 5.0, 10f, 1_000)))
        // 5.6 m is within the 10 m accuracy: jitter, and the start point stays.
        assertFalse(trip.add(TripFix(52.00005, 5.0, 10f, 2_000)))
        // 1.1 km in 2 s is faster than 55 m/s.
        assertFalse(trip.add(TripFix(52.01, 5.0, 10f, 3_000)))
        assertTrue(trip.add(TripFix(52.001, 5.0, 10f, 11_000)))
        assertEquals(211.2, trip.meters, 0.5)
    }
}
