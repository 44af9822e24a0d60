/*
 * Checks that the manifest's launch intent resolves to MainActivity and that, once that activity
 * is set up, its Flutter engine has exactly the listed channels registered, compared in the order
 * channels() yields them.
 */
package com.pelnetec.pelnetec_mobile

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchesFromTheManifestWithItsEngine() {
        val app: Context = RuntimeEnvironment.getApplication()
        // getLaunchIntentForPackage reads the manifest's launcher entry, and the !! fails the test
        // if none is declared.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(listOf("com.pelnetec.pelnetec_mobile/job_alert", "com.pelnetec.pelnetec_mobile/notification_settings", "com.pelnetec.pelnetec_mobile/selfie", "com.pelnetec.pelnetec_mobile/tracking", "de.ffuf.in_app_update/methods", "dev.steenbakker.mobile_scanner/scanner/event", "dev.steenbakker.mobile_scanner/scanner/method", "flutter_image_compress"), activity.flutterEngine.dartExecutor.channels().toList())
    }
}
