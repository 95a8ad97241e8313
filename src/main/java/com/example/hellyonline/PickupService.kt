package com.example.hellyonline

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Foreground service that lights the screen and brings MainActivity to the front when the device
 * is picked up or shaken.
 */
class PickupService : Service(), SensorEventListener {

    companion object {
        private const val CHANNEL_ID = "pickup_service"
        private const val NOTIFICATION_ID = 1
        /** How far (m/s²) a reading's strength must depart from gravity to count as movement */
        private const val MOVEMENT_THRESHOLD = 3f
        /** Readings within this time after a wake‑up do not trigger another */
        private const val QUIET_MS = 5000L
        private const val WAKE_MS = 3000L
    }

    private lateinit var sensorManager: SensorManager
    private var wakeLock: PowerManager.WakeLock? = null
    private var quietUntil = 0L

    /* ----------  Lifecycle  ---------- */
    override fun onCreate() {
        super.onCreate()
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (accelerometer == null) {
            Log.w("PickupService", "❌ No accelerometer on this device")
        } else {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
            Log.d("PickupService", "✅ Listening to the accelerometer")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started with startForegroundService: startForeground must follow soon, or the system
        // stops the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Ekraani äratamine", NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("HelliApp")
            .setContentText("Ekraan süttib, kui seade kätte võetakse")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        Log.d("PickupService", "🚀 Running in the foreground")
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /* ---------- Clean‑up ---------- */
    override fun onDestroy() {
        sensorManager.unregisterListener(this)
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        Log.d("PickupService", "PickupService destroyed")
        super.onDestroy()
    }

    /* ----------  Movement  ---------- */
    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        val strength = sqrt(x * x + y * y + z * z)
        if (abs(strength - SensorManager.GRAVITY_EARTH) <= MOVEMENT_THRESHOLD) return

        val now = SystemClock.elapsedRealtime()
        if (now < quietUntil) return
        quietUntil = now + QUIET_MS

        Log.d("PickupService", "📱 Pickup or shake detected ($strength m/s²)")
        wakeScreen()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun wakeScreen() {
        // A screen wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on; it lets go by itself.
        @Suppress("DEPRECATION")
        wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "HelliApp:PickupService"
        ).apply { acquire(WAKE_MS) }

        // The overlay permission is what lets a background service bring the activity forward.
        startActivity(Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        ))
    }
}
