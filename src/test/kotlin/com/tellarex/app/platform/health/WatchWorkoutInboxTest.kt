package com.tellarex.app.platform.health

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import com.tellarex.core.sync.MemoryPrefs
import com.tellarex.watchlink.WatchWorkoutSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Watch workouts: WorkoutInboxRule, as the inbox applies it, writes, asks for or drops a workout from the watch. */
class WatchWorkoutInboxTest {
    /** Health Connect on the phone: whether it is there and what the user granted. */
    private class Health(val available: Boolean, val granted: Set<String>) : HealthConnectGateway {
        val inserted = mutableListOf<Record>()
        override fun isAvailable() = available
        override suspend fun grantedPermissions() = granted
        override suspend fun insert(records: List<Record>) { inserted += records }
    }

    private val workout = WatchWorkoutSummary(tournamentID = "T1", startEpochMillis = 1_700_000_000_000, endEpochMillis = 1_700_003_600_000)

    /** An inbox whose deliveries run at once, as on the app's main-thread scope. */
    private fun inbox(health: Health, prefs: MemoryPrefs) = WatchWorkoutInbox(prefs, health, CoroutineScope(Dispatchers.Unconfined))

    private fun MemoryPrefs.pending() = getString(WatchWorkoutInbox.PENDING_KEY)

    @Test
    fun workoutIsWrittenWithAPermissionAskedForOnceAndDroppedWithoutHealthConnect() = runBlocking {
        // Available with the exercise permission: written at once and gone from the queue.
        val granted = Health(available = true, granted = setOf(WatchWorkoutRecords.WRITE_EXERCISE))
        val grantedPrefs = MemoryPrefs()
        inbox(granted, grantedPrefs).receive(workout)
        assertTrue(granted.inserted.single() is ExerciseSessionRecord)
        assertNull(grantedPrefs.pending())

        // Unavailable: dropped, even with every permission granted.
        val absent = Health(available = false, granted = WatchWorkoutRecords.PERMISSIONS)
        val absentPrefs = MemoryPrefs()
        inbox(absent, absentPrefs).receive(workout)
        assertEquals(emptyList<Record>(), absent.inserted)
        assertNull(absentPrefs.pending())

        // Available without permission: the user is asked and the workout waits; an answer granting nothing drops it.
        val none = Health(available = true, granted = emptySet())
        val nonePrefs = MemoryPrefs()
        val asking = inbox(none, nonePrefs)
        asking.receive(workout)
        assertTrue(asking.needsPermission.value)
        assertNotNull(nonePrefs.pending())
        asking.permissionAnswered()
        assertEquals(false, asking.needsPermission.value)
        assertNull(nonePrefs.pending())
        assertEquals(emptyList<Record>(), none.inserted)
    }
}
