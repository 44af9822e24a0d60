/*
 * Maps a fixed index to one lazily computed value, as a zero-argument function. Each call to
 * invoke dispatches on the index alone. Values include constants, a main-thread Handler, the
 * current time, a set of bit indices read from a system property, reflected SQLite methods, a
 * bounded random number, and results forwarded from other classes. Nothing is cached here, so
 * every call recomputes its value; for example, index 6 builds a new Handler each time.
 */
package app.platform

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteTransactionListener
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.camera.camera2.adapter.GuaranteedConfigurationsUtil
import androidx.camera.camera2.impl.CameraCallbackMap
import androidx.camera.core.internal.compat.quirk.BackportedFixQuirk
import androidx.camera.video.internal.config.DynamicRangeFormatComboRegistry
import androidx.camera.viewfinder.core.impl.PixelCopyCompat
import io.flutter.plugins.imagepicker.ImagePickerApi
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi
import io.flutter.plugins.urllauncher.UrlLauncherApi
import io.flutter.plugins.videoplayer.AndroidVideoPlayerApi
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi
import java.util.BitSet
import kotlin.random.Random
import sqlite.SQLiteMethods

class PlatformProbe(val index: Int) : () -> Any? {

    /**
     * The owner argument is discarded; only the index is kept.
     */
    constructor(owner: Any?, index: Int) : this(index)

    /**
     * Any index that no branch matches, including negative ones, falls through to the final else
     * call.
     */
    override fun invoke(): Any? {
        when (index) {
            0 -> return Build.BRAND == "google"
            1 -> {
                // The system property holds a comma-separated list of longs that together form a bit set.
                val longList = try {
                    // The property is read through reflection, with an empty-string default. Any
                    // exception, such as the class or method not being found, also yields an empty
                    // string.
                    val systemProperties = Class.forName("android.os.SystemProperties")
                    systemProperties.getMethod("get", String::class.java, String::class.java)
                        .invoke(systemProperties, "ro.build.backported_fixes.alias_bitset.long_list", "") as String
                } catch (_: Exception) {
                    ""
                }
                val words = buildList {
                    for (part in longList.split(',')) {
                        try {
                            add(part.toLong())
                        } catch (_: NumberFormatException) {
                            // Parsing stops at the first part that is not a long, so any later
                            // parts are dropped. An empty string splits into a single empty part,
                            // which gives an empty array.
                            break
                        }
                    }
                }.toLongArray()
                // valueOf treats each long as 64 bits, with bit 0 being the low bit of the first
                // long. For example, "5" gives bits 0 and 2, and size() is 64.
                val bitSet = BitSet.valueOf(words)
                val size = bitSet.size()
                if (size == 0) {
                    return emptySet<Int>()
                }
                // Collect the indices of all set bits.
                return buildSet(size) {
                    var i = 0
                    // For the "5" example, i=0 is added, nextSetBit(1) returns 2, which is added,
                    // and nextSetBit(3) returns -1, which ends the loop with {0, 2}.
                    while (i >= 0) {
                        if (bitSet.get(i)) {
                            add(i)
                        }
                        // This stops i + 1 from overflowing when the last possible bit is set.
                        if (i == Int.MAX_VALUE) {
                            break
                        }
                        i = bitSet.nextSetBit(i + 1)
                    }
                }
            }
            2 -> return Unit
            3 -> return Unit
            4 -> return true
            5 -> return 33554432
            6 -> return Handler(Looper.getMainLooper())
            7 -> return System.currentTimeMillis()
            8 -> return Unit
            9 -> return Unit
            10 -> return false
            11 -> return false
            12 -> return false
            13 -> return try {
                // The method is made accessible so that it can be invoked outside its class. Any
                // Throwable, including a missing method, returns null.
                SQLiteDatabase::class.java.getDeclaredMethod("getThreadSession").apply {
                    isAccessible = true
                }
            } catch (_: Throwable) {
                null
            }
            14 -> return try {
                // Looks up beginTransaction on the type returned by getThreadSession.
                SQLiteMethods.threadSessionMethod.value?.returnType?.getDeclaredMethod(
                    "beginTransaction",
                    Int::class.java,
                    SQLiteTransactionListener::class.java,
                    Int::class.java,
                    CancellationSignal::class.java
                )
            } catch (_: Throwable) {
                null
            }
            15 -> return GuaranteedConfigurationsUtil.b()
            16 -> return GuaranteedConfigurationsUtil.a()
            17 -> return CameraCallbackMap.j()
            18 -> return BackportedFixQuirk.a()
            19 -> return DynamicRangeFormatComboRegistry.e()
            20 -> return DynamicRangeFormatComboRegistry.g()
            21 -> return DynamicRangeFormatComboRegistry.j()
            22 -> return PixelCopyCompat.a()
            // nextInt(2147418112) gives 0 to 2147418111, so the result ranges from 65536 to
            // Int.MAX_VALUE.
            23 -> return Random.nextInt(2147418112) + 65536
            24 -> return ImagePickerApi.g()
            25 -> return SharedPreferencesAsyncApi.k()
            26 -> return UrlLauncherApi.c()
            27 -> return AndroidVideoPlayerApi.g()
            else -> return VideoPlayerInstanceApi.h()
        }
    }
}
