package com.pelnetec.pelnetec_mobile

import android.app.NotificationManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import app.jobalert.AlertResources
import backend.BackendServer
import keystore.AndroidKeyStoreProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.Executors

/**
 * What the phone gives the app and Robolectric doesn't: the device key store, WorkManager
 * (its work and its bookkeeping on two threads that [settle] waits for; its clock is the
 * device's, so delayed work comes due when the host advances time), and the backend, a stand-in
 * server on 127.0.0.1 started on first use.
 */
object HostSupport {
    private var server: BackendServer? = null
    private val workThread = Executors.newSingleThreadExecutor()
    private val taskThread = Executors.newSingleThreadExecutor()

    private val wallAtBoot = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    fun boot(context: Context) {
        AndroidKeyStoreProvider.install()
        // A debug build, as developers run it: its origins allow the backend stand-in on 127.0.0.1.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // The phone plays the app's ring sound (raw/job_ring, 0.5 s).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, AlertResources.ringtoneUri(context)), ShadowMediaPlayer.MediaInfo(500, 0))
        // A new WorkManager for each boot: its instance is static, and each test has a new app.
        WorkManagerImpl.setDelegate(
            WorkManagerImpl(
                context.applicationContext,
                Configuration.Builder().setExecutor(workThread).setTaskExecutor(taskThread)
                    .setClock { wallAtBoot + SystemClock.elapsedRealtime() }.build(),
            ),
        )
    }

    /** Runs what the main looper and the two WorkManager threads have queued, until all are idle. */
    fun settle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            taskThread.submit {}.get()
            workThread.submit {}.get()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The device is online: a validated internet network, told to every callback registered by now (WorkManager's constraints). */
    fun networkUp(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    /** A fix from the device's GPS, taken now. */
    fun gpsFix(context: Context, lat: Double, lng: Double, accuracy: Float = 5f, speed: Float? = null) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            this.accuracy = accuracy
            speed?.let { setSpeed(it) }
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    /** The phone's back camera (with a flash, its sensor a quarter turn from the screen) and its light sensor. */
    fun camera(context: Context) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadowOf(context.getSystemService(CameraManager::class.java)!!).addCamera("0", characteristics)
        shadowOf(context.getSystemService(SensorManager::class.java)!!).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT))
    }

    fun backend(): BackendServer = server ?: BackendServer().start().also { server = it }
}

/** The phone's user lets the app show full-screen alerts (Robolectric has no setting for it). */
@Implements(NotificationManager::class)
class FullScreenAllowed : ShadowNotificationManager() {
    @Implementation(minSdk = 34)
    protected fun canUseFullScreenIntent() = true
}
