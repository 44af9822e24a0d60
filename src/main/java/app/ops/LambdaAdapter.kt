/*
 * Packs many one-argument callbacks into one Function1. The value of kind picks a branch in
 * invoke, which casts captured and input to the types that branch expects. The branch then changes
 * something, builds a value or forwards both to a helper. Branches bind SQLite statement
 * parameters, load a translation map from Flutter assets, add fields to tracking JSON objects, and
 * update HTTP attempt and work-id holders. Others hand camera callbacks to static helpers. If a
 * kind is paired with the wrong captured or input type, the cast throws ClassCastException.
 */
package app.ops

import android.content.Context
import android.location.Location
import androidx.camera.camera2.adapter.CoroutineAdaptersKt
import androidx.camera.camera2.impl.TorchControl
import androidx.camera.camera2.impl.UseCaseManager
import androidx.camera.camera2.impl.UseCaseSurfaceManager
import androidx.camera.camera2.pipe.CameraGraph
import androidx.camera.camera2.pipe.compat.ActiveCamera
import androidx.camera.camera2.pipe.compat.CameraRequest
import androidx.camera.camera2.pipe.compat.PruningCamera2DeviceManager
import androidx.camera.camera2.pipe.core.ProcessingQueue
import androidx.camera.camera2.pipe.core.PruningProcessingQueue
import androidx.camera.camera2.pipe.internal.GraphSessionLock
import androidx.camera.core.CameraX
import androidx.camera.core.impl.utils.MappingRedirectableLiveData
import androidx.camera.lifecycle.LifecycleCameraProvider
import androidx.camera.lifecycle.LifecycleCameraProviderImpl
import app.database.Database
import app.platform.PlatformProbe
import app.sqlite.SQLiteStatement
import app.tracking.PendingCapture
import app.tracking.CommittedSnapshot
import app.tracking.CaptureSettingsSnapshot
import app.tracking.LocationSuccessListener
import app.tracking.MotionTransition
import app.tracking.NativeTrackingPolicy
import app.tracking.HttpAttempt
import app.tracking.storage.TrackingStorageHelper
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import java.util.UUID
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import p6.h0_2
import p6.q_2
import z.i_2

// One class for many small lambdas: kind selects the body, captured is the value it closed over
class LambdaAdapter ( val captured: Any, val kind: Int):Function1<Any?, Any?>{
        /**
         * A branch with its own return statement gives that value; every other branch gives Unit.
         * Callers must know which kind they built to use the Any? result.
         */
        override fun invoke(input: Any?): Any? {
                when(kind) {
                        0 -> {
                                val holder = captured as DatabaseHolder
                                val db = input as Database
                                 // Stores the opened Database into the captured holder; the call
                                 // returns Unit.
                                 holder.database = db
                        }
                        1 -> {
                                val adapter = captured as LambdaAdapter
                                val statement = input as SQLiteStatement
                                // Passes the statement, wrapped in a BindingStatement, to the
                                // captured adapter. That adapter's kind decides what happens to
                                // it, and its result is dropped.
                                adapter.invoke(BindingStatement(statement))
                        }
                        2 -> {
                                val query = captured as SuccessCallback
                                val statement = input as SQLiteStatement

                                // SQLite parameter positions start at 1, so the binding arrays are
                                // indexed by position and must hold at least argCount + 1 entries.
                                // With argCount 0 the range is empty and nothing is bound.
                                for (position in 1..query.argCount) {
                                        // Type codes are 1 null, 2 long, 3 double, 4 text and 5
                                        // blob. Any other code leaves that position unbound
                                        // because the when has no else branch. For example, types
                                        // [_, 2, 4] with argCount 2 bind a long at 1 and text at
                                        // 2.
                                        when (query.bindingTypes[position]) {
                                                1 -> statement.bindNull(position)
                                                2 -> statement.bindLong(position, query.longBindings[position])
                                                3 -> statement.bindDouble(position, query.doubleBindings[position])
                                                // A text or blob code whose stored value is null
                                                // throws IllegalArgumentException instead of binding
                                                // null.
                                                4 -> statement.bindText(position, query.stringBindings[position]
                                                        ?: throw  IllegalArgumentException("Required value was null."))
                                        5 -> statement.bindBlob(query.blobBindings[position]  ?:  throw  IllegalArgumentException("Required value was null."), position)
                                        }
                                }
                        }
                        3->{
                           val context = captured as Context
                           val languageCode = input as String

                           val assetManager = context.assets
                           // For example, language code de reads
                           // flutter_assets/assets/translations/de.json from the app's assets.
                           val fileName = "flutter_assets/assets/translations/$languageCode.json"

                           return try {
                                   val inputStream = assetManager.open(fileName)

                                   // use closes the stream whether parsing succeeds or throws. The
                                   // whole file is read as UTF-8 and turned into a map by
                                   // TrackingStorageHelper.toMap.
                                   inputStream.use { stream ->
                                           val jsonString = stream.bufferedReader(Charsets.UTF_8).readText()
                                           TrackingStorageHelper.toMap(JSONObject(jsonString))
                                   }
                           } catch (e: Exception) {
                                   // Any failure, such as a missing asset or malformed JSON, gives
                                   // an empty map instead of an exception. Callers therefore
                                   // cannot tell a missing language from an empty one.
                                   emptyMap<Any?, Any?>()
                           }
                        }
                        4 -> {
                        // Runs the captured no-argument task; its result is not returned, and the
                        // call gives Unit.
                        val task = captured as () -> Any?
                        task.invoke()
                        }
                        5 -> {
                                val motionTransition = captured as MotionTransition
                                val json =  input as JSONObject
                                val service = PelneTecTrackingService.instance
                                // Writes the motion state's wire value under motionState into the
                                // given JSON object, changing that object in place.
                                json.put("motionState", motionTransition.state.wire)
                        }
                        6->{
                                val captureSettings = captured as CaptureSettingsSnapshot
                                val json = input as JSONObject
                                val service = PelneTecTrackingService.instance
                                // Nests the capture settings' own JSON under captureSettings.
                                json.put("captureSettings", captureSettings.toJson())
                        }
                        7->{
                        val deadline = captured as JSONObject
                                        val json = input as JSONObject
                        val service = PelneTecTrackingService.instance
                        val event = deadline.optString("event")
                        // Events starting with wake_lock_ go under deadlineWakeLease and all
                        // others under deadlineAlarm. For example, wake_lock_expired goes to
                        // deadlineWakeLease.
                        json.put(if (event.startsWith("wake_lock_")) "deadlineWakeLease" else "deadlineAlarm", deadline)
                        }
                        8->{
                                val callback = captured as LocationSuccessListener
                                val location = input as Location
                                val service = PelneTecTrackingService.instance
                                // Hands the location straight to the captured listener.
                                callback.invoke(location)
                        }

                        9->{

                                 val policy = captured as NativeTrackingPolicy
                                 val json = input as JSONObject
                                 val service = PelneTecTrackingService.instance
                                 // Copies the policy's policyVersion into the JSON object.
                                 json.put("policyVersion",policy.policyVersion)
                        }
                        10->{
                                val admission = captured as PendingCapture
                                val json = input as JSONObject
                                // The reason is always the fixed string capture_revoked; record
                                // and revision come from the pending capture.
                                json.put("pendingCaptureStop", JSONObject().put("record", admission.record).put("revision", admission.revision).put("reason", "capture_revoked"))
                        }
                        11->{
                                val permit = captured as CommittedSnapshot
                                val json = input as JSONObject
                                // Writes the snapshot's record id, session generation and
                                // namespace under captureStop, using the keys record, generation
                                // and namespace.
                                json.put("captureStop", JSONObject()
                                        .put("record", permit.attendanceRecordId)
                                        .put("generation", permit.sessionGeneration)
                                        .put("namespace", permit.namespace))
                        }

                        12->{
                                val attempts = captured as ArrayList<HttpAttempt>
                                val byteCount = input as Long
                                // Adds the byte count to the most recent attempt only; with an
                                // empty list the bytes are dropped.
                                attempts.lastOrNull()?.let { it.bytes += byteCount }
                        }
                        13->{
                                val workIdRef = captured as Ref.ObjectRef<String>
                                val json = input as JSONObject
                                // Reuses an existing non-blank credentialRepairWorkId so repeated
                                // calls keep one id. A fresh random UUID is made only when none is
                                // present.
                                val workId = TrackingStorageHelper.optNonBlankString(json, "credentialRepairWorkId")
                                        ?: UUID.randomUUID().toString()
                                // The ObjectRef lets the code holding it read the chosen id after
                                // the call. Writing the id back into the JSON keeps the two in
                                // step.
                                workIdRef.element=workId
                                json.put("credentialRepairWorkId", workId)
                        }

                        14->{
                                val collection = captured as Collection<*>
                                val element = input
                                 // The identity check keeps a collection that contains itself from
                                 // printing itself again. Other elements, null included, use their
                                 // toString.
                                 return if (element===collection) "(this Collection)" else element.toString()

                        }
                        15->{
                                val completer = captured as i_2
                                val error = input as Throwable
                                 // Kinds 15 to 28 only cast their values and forward them to the
                                 // named static helper, returning whatever it returns.
                                 return CoroutineAdaptersKt.g(completer,error)
                        }
                        16->{
                                val torchControl = captured as TorchControl
                                val error = input as Throwable
                                 return TorchControl.a(torchControl,error)
                        }
                        17->{
                                val graph = captured as CameraGraph
                                val config = input as CameraGraph.Config
                                 return UseCaseManager.a(graph,config)
                        }
                        18->{
                                val manager = captured as UseCaseManager
                                val config = input as CameraGraph.Config
                                 return UseCaseManager.c(manager,config)
                        }
                        19->{
                                val surfaces = captured as List<*>
                                val error = input as Throwable
                                 return UseCaseSurfaceManager.a(surfaces,error)
                        }
                        20->{
                                val pending = captured as q_2
                                val error = input as Throwable
                                 return PruningCamera2DeviceManager.c(pending,error)
                        }
                        21->{
                                val request = captured as CameraRequest
                                val error = input as Throwable
                                 return PruningCamera2DeviceManager.a(request,error)
                        }
                        22->{
                                val deviceManager = captured as PruningCamera2DeviceManager
                                val camera = input as ActiveCamera
                                 return PruningCamera2DeviceManager.d(deviceManager,camera)
                        }
                        23->{
                                 val queue = captured as ProcessingQueue
                                 val item = input
                                 return ProcessingQueue.a(queue,item)
                        }
                        24->{
                                val queue = captured as PruningProcessingQueue
                                val item = input
                                return PruningProcessingQueue.a(queue,item)
                        }
                        25->{
                                val pending = captured as h0_2
                                val error = input as Throwable
                                return GraphSessionLock.a(pending,error)
                        }
                        26->{
                                val liveData = captured as MappingRedirectableLiveData
                                val value = input
                                return MappingRedirectableLiveData.d(liveData,value)
                        }

                        27->{
                                val provider = captured as LifecycleCameraProviderImpl
                                val result = input as Void?
                                 return LifecycleCameraProvider.a(provider,result)

                        }
                        28->{
                                val cameraX = captured as CameraX
                                val result = input as Void?
                                 return LifecycleCameraProviderImpl.c(cameraX,result)
                        }
                        else->{
                               // Any kind not matched above, including negative values, runs the
                               // captured PlatformProbe and returns its result.
                               val probe = captured as PlatformProbe
                               return probe.invoke()
                        }

                }
                // Only kinds 0 to 2 and 4 to 13 reach this line, because they have no return of
                // their own.
                return Unit

        }

}
