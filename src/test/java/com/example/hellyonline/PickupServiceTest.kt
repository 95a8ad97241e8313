/*
 * Checks PickupService under Robolectric: that it runs in the foreground, turns the screen on and
 * brings MainActivity forward on strong accelerometer readings, waits out its quiet time, and
 * cleans up on destroy. Each test starts from the same state as the app: an accelerometer exists,
 * MainActivity has started the service, and the service has been created and started with that
 * intent. Readings are pushed straight to the registered listeners with reading().
 */
package com.example.hellyonline

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PickupServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensorManager = app.getSystemService(SensorManager::class.java)
    private val accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
    private lateinit var intent: Intent
    private lateinit var controller: ServiceController<PickupService>

    @Before
    fun startAsMainActivityDoes() {
        // The sensor must be added before the service is created, since the service looks up the
        // default accelerometer only then.
        shadowOf(sensorManager).addSensor(accelerometer)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        intent = shadowOf(app).nextStartedService
        controller = Robolectric.buildService(PickupService::class.java, intent).create().startCommand(0, 1)
        // Clears activities started during setup so later checks see only what the service starts.
        shadowOf(app).clearNextStartedActivities()
    }

    private fun reading(x: Float, y: Float, z: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, z)).build()
    )

    @Test
    fun runsInForegroundWithNotificationAndAsksForRestart() {
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertNotNull(notification)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId))
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(intent, 0, 2))
    }

    @Test
    fun strongReadingWakesScreenAndStartsMainActivityOncePerQuietTime() {
        // Strength is sqrt(144 + 25 + 400) ≈ 23.9 m/s², about 14 from gravity, well past the 3
        // m/s² threshold.
        reading(12f, 5f, 20f)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        // The lock turns the screen on: a screen lock that causes wake-up
        val flags = ReflectionHelpers.getField<Int>(wakeLock, "mFlags")
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, flags)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // Idling the main looper moves the test clock; 1 s in, a strength of 25 falls within the 5
        // s quiet time and starts nothing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        reading(0f, 0f, 25f)
        assertNull(shadowOf(app).nextStartedActivity)

        // At 6 s the quiet time has ended, so the same reading wakes the screen again.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        reading(0f, 0f, 25f)
        assertNotNull(shadowOf(app).nextStartedActivity)

        controller.destroy()
        // Destroy must release the newest lock and stop listening.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertFalse(shadowOf(sensorManager).hasListener(controller.get()))
    }

    @Test
    fun readingAtRestDoesNothing() {
        // Strength ≈ 9.813, only about 0.007 from gravity, so the reading counts as rest.
        reading(0.3f, 0.2f, SensorManager.GRAVITY_EARTH)
        assertNull(ShadowPowerManager.getLatestWakeLock())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
