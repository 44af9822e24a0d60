package com.pelnetec.pelnetec_mobile

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import backend.BackendServer
import keystore.AndroidKeyStoreProvider
import org.robolectric.Shadows.shadowOf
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

    fun backend(): BackendServer = server ?: BackendServer().start().also { server = it }
}
