/*
 * Connects a Flutter event channel to the device camera and to the display orientation. start and
 * resume turn on the device orientation listener and register the display listener on the
 * main-thread handler, and both lead to refresh. refresh maps the display rotation to a device
 * orientation and posts an update only when it differs from the last one sent. startCamera waits
 * for the camera provider on the main executor, builds a JobState, binds the back camera with its
 * analysis use case, and answers the method call once with the start values or with one of three
 * start errors. toggleTorch and the light sensor act on the bound camera, and stop unbinds it and
 * removes the listeners.
 */
package app.scanner;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;

import app.belnonia.DeferredTask;
import app.tasks.DispatchTask;
import app.tasks2.TaskRunner;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlinx.coroutines.JobKt;
import plugin.callbacks.SwitchedCallback;

import refresh.Refresher;

/**
 * The scanner. Its orientation side: device and display listeners call refresh(), which sends the
 * display orientation to Dart on the scanner event channel when it changes. isProcessing is set
 * while a frame is analysed and cleared by DispatchTask kind 7. Its camera side binds the back
 * camera with an analysis use case, sends its torch state as "torchState" events and, with the
 * auto torch (start's torch 2), lets the light sensor switch the torch while the camera is open.
 */
public final class MobileScanner implements Refresher {
    public final Activity activity;
    /**
     * Main-looper handler: display callbacks are delivered on it, orientation updates are posted
     * to it, and stop removes updateRunnable from it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DispatchTask updateRunnable = new DispatchTask(this, 5);
    public final DeviceOrientationListener deviceListener;
    public final DisplayOrientationListener displayListener;
    public EventChannel.EventSink eventSink;
    /**
     * Starts at -1, which is not one of the Surface rotation constants.
     */
    public int rotation = -1;
    public boolean isProcessing;
    /**
     * The orientation sent last; null means none has been sent, so the next refresh always sends
     * one.
     */
    private PlatformChannel.DeviceOrientation last;
    /**
     * Replaced by each startCamera whose provider arrives; refresh and toggleTorch read it.
     */
    private JobState jobState;
    private ProcessCameraProvider provider;
    /**
     * Non-null while a camera is bound. startCamera refuses a second start on it, and toggleTorch
     * does nothing without it.
     */
    private Camera camera;

    public MobileScanner(Activity activity) {
        this.activity = activity;
        this.deviceListener = new DeviceOrientationListener(this, activity);
        this.displayListener = new DisplayOrientationListener(this);
    }

    public void start(EventChannel.EventSink sink) {
        this.eventSink = sink;
        // Clearing last makes the refresh in resume send the current orientation, even if it
        // equals the one from an earlier session.
        this.last = null;
        resume();
    }

    /** Listens for turns again and reports the current orientation. */
    public void resume() {
        // Devices that cannot detect orientation skip the device listener, so the display listener
        // alone leads to refresh.
        if (deviceListener.canDetectOrientation()) {
            deviceListener.enable();
        }
        ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE)).registerDisplayListener(displayListener, handler);
        refresh();
    }

    /**
     * Reports the orientation from now on and opens the camera; answers with the start parameters
     * (TaskRunner 19) or a start error (TaskRunner 21).
     */
    public void startCamera(ScannerEventStreamHandler events, Object torch, MethodChannel.Result result) {
        // A camera that is already bound gets a start error instead of a second bind.
        if (camera != null) {
            new TaskRunner(21, new ScannerRuntimeException(), result).run();
            return;
        }
        // Orientation events start before the camera is ready, because the provider only arrives
        // later in the listener below.
        start(events.eventSink);
        Executor executor = ContextCompat.getMainExecutor(activity);
        ListenableFuture<Object> future = ProcessCameraProvider.getInstance(activity);
        // The listener runs on the main executor, so binding, observing and answering the result
        // all happen on the main thread.
        future.addListener(() -> {
            try {
                provider = (ProcessCameraProvider) future.get();
            } catch (Exception e) {
                new TaskRunner(21, new ScannerFailureException(), result).run();
                return;
            }
            LifecycleOwner owner = (LifecycleOwner) activity;
            // Stored in the field at once, so a refresh that follows already sees the new state.
            JobState state = jobState = new JobState();
            state.imageAnalysis = new ImageAnalysis.Builder().build();
            state.torchCallback = value -> {
                events.sendEvent(Map.of("name", "torchState", "data", value));
                return Unit.INSTANCE;
            };
            // Only the Integer 2 selects the auto torch. The job marks auto mode, and the sensor
            // state switches the torch through enableTorch.
            if (Integer.valueOf(2).equals(torch)) {
                state.pendingJob = JobKt.Job(null);
                state.sensorState = new SensorState((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE), (dark, done) -> {
                    ListenableFuture<Object> switched = camera.getCameraControl().enableTorch(dark);
                    // done is told whether enableTorch completed without an exception; on false
                    // SensorCallback forgets the value, so the next reading tries again.
                    switched.addListener(() -> done.invoke(succeeded(switched)), executor);
                    return Unit.INSTANCE;
                });
            }
            // Unbinding every use case first leaves this analysis use case as the only one bound
            // to the provider.
            provider.unbindAll();
            try {
                // bindToLifecycle ties the camera to the activity's lifecycle; any exception here
                // ends in the setup error.
                camera = provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, state.imageAnalysis);
            } catch (Exception e) {
                new TaskRunner(21, new ScannerSetupException(), result).run();
                return;
            }
            SwitchedCallback torchState = new SwitchedCallback(3, state.torchCallback, state);
            // Torch changes are observed for the activity's lifetime and passed on through
            // SwitchedCallback kind 3 together with the state.
            camera.getCameraInfo().getTorchState().observe(owner, torchState::invoke);
            camera.getCameraInfo().getCameraState().observe(owner, new CameraStateCallback(state, 1)::invoke);
            // Boolean true starts with the torch on; 2 leaves the torch to the sensor, and any
            // other value leaves it as it is.
            if (Boolean.TRUE.equals(torch)) {
                camera.getCameraControl().enableTorch(true);
            }
            Size size = state.imageAnalysis.getResolutionInfo().getResolution();
            // A sensor rotation of 0 or 180 keeps the width and height as they are. With 90 or 270
            // they are swapped, so a 640x480 analysis resolution is reported as 480 then 640.
            boolean portrait = camera.getCameraInfo().getSensorRotationDegrees() % 180 == 0;
            int natural = activity.getResources().getConfiguration().orientation;
            @SuppressWarnings("deprecation") int turn = activity.getWindowManager().getDefaultDisplay().getRotation();
            J5.d_2 parameters = new J5.d_2();
            parameters.a = portrait ? size.getWidth() : size.getHeight();
            parameters.b = portrait ? size.getHeight() : size.getWidth();
            // The configuration tells the current orientation; turned a quarter, the natural one is the other.
            parameters.c = turn % 2 == 0 ? natural : natural == Configuration.ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
            parameters.d = camera.getCameraInfo().getSensorRotationDegrees();
            Integer torchValue = camera.getCameraInfo().getTorchState().getValue();
            // While the auto-torch job exists, 2 is reported; a torch state that is not known yet
            // is reported as -1.
            parameters.f = state.pendingJob != null ? 2 : torchValue == null ? -1 : torchValue;
            parameters.h = provider.getAvailableCameraInfos().size();
            parameters.i = camera.getCameraInfo().getLensFacing();
            // Answers the method call once, with the values collected above.
            new TaskRunner(19, result, parameters).run();
        }, executor);
    }

    /** Turns the torch on or off; in auto torch mode it leaves the auto torch and reports the torch as it is. */
    public void toggleTorch() {
        // Without a bound camera or a flash unit the call does nothing.
        if (camera == null || !camera.getCameraInfo().hasFlashUnit()) {
            return;
        }
        // In auto mode a toggle only leaves auto mode: the job is cancelled, the sensor listener
        // is unregistered if it was registered, the sensor state is dropped, and DeferredTask kind
        // 3 runs with the state and camera. The torch itself is not switched by this call.
        if (jobState.pendingJob != null) {
            jobState.pendingJob.cancel(null);
            jobState.pendingJob = null;
            if (jobState.sensorState.registered) {
                jobState.sensorState.sensorManager.unregisterListener(jobState.sensorState);
            }
            jobState.sensorState = null;
            new DeferredTask(3, jobState, camera).invoke();
            return;
        }
        // TorchState 1 is ON, so a lit torch is turned off; any other value, including an unknown
        // state, turns it on.
        camera.getCameraControl().enableTorch(!Integer.valueOf(1).equals(camera.getCameraInfo().getTorchState().getValue()));
    }

    /**
     * Called from the future's own listener, so get returns at once; any exception counts as the
     * torch not switched.
     */
    private static boolean succeeded(ListenableFuture<Object> future) {
        try {
            future.get();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void stop() {
        // provider stays null when no camera was started or the provider future failed.
        if (provider != null) {
            provider.unbindAll();
        }
        camera = null;
        deviceListener.disable();
        ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);
        // Removes a pending updateRunnable from the main handler before the sink is cleared.
        handler.removeCallbacks(updateRunnable);
        this.eventSink = null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void refresh() {
        PlatformChannel.DeviceOrientation orientation;
        // Only the display rotation counts: ROTATION_0 and any other value map to PORTRAIT_UP, and
        // ROTATION_270, for example, gives LANDSCAPE_RIGHT.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                orientation = PlatformChannel.DeviceOrientation.LANDSCAPE_LEFT;
                break;
            case Surface.ROTATION_180:
                orientation = PlatformChannel.DeviceOrientation.PORTRAIT_DOWN;
                break;
            case Surface.ROTATION_270:
                orientation = PlatformChannel.DeviceOrientation.LANDSCAPE_RIGHT;
                break;
            default:
                orientation = PlatformChannel.DeviceOrientation.PORTRAIT_UP;
                break;
        }
        // Repeated callbacks for the same rotation send nothing.
        if (orientation != last) {
            last = orientation;
            if (jobState != null) {
                // Before Dart is told, the camera state is given the new display rotation through
                // CameraStateCallback kind 0.
                new CameraStateCallback(jobState, 0).invoke(activity.getWindowManager().getDefaultDisplay().getRotation());
            }
            // The update is posted, not sent at once, so it runs on the main thread after the
            // current callback returns.
            handler.post(new OrientationUpdateRunnable(this, orientation, 0));
        }
    }
}
