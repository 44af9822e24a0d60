// Stand-in for a CameraX camera (not served): Camera, CameraInfo and CameraControl of one device camera; only the members this code calls.
package androidx.camera.lifecycle;

import android.hardware.camera2.CameraCharacteristics;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraState;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

// Opens while the owner it is bound to is started; its torch (TorchState 0 off, 1 on) needs a flash
// unit and an open camera.
final class DeviceCamera implements Camera, CameraInfo, CameraControl {
    /**
     * Follows the bound owner's lifecycle: on start the camera state steps through OPENING to
     * OPEN, and on stop or unbind through CLOSING to CLOSED, turning a lit torch off first; torch
     * requests succeed only while open with a flash unit.
     */
    private final CameraCharacteristics characteristics;
    private final MutableLiveData<Integer> torch = new MutableLiveData<>(0);
    private final MutableLiveData<CameraState> state = new MutableLiveData<>(CameraState.create(CameraState.Type.CLOSED));
    private final LifecycleEventObserver follower = (owner, event) -> {
        if (event == Lifecycle.Event.ON_START) {
            move(CameraState.Type.OPENING, CameraState.Type.OPEN);
        } else if (event == Lifecycle.Event.ON_STOP) {
            close();
        }
    };
    private LifecycleOwner owner;

    DeviceCamera(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    void bind(LifecycleOwner lifecycleOwner) {
        owner = lifecycleOwner;
        owner.getLifecycle().addObserver(follower);
    }

    void unbind() {
        if (owner != null) owner.getLifecycle().removeObserver(follower);
        owner = null;
        close();
    }

    private void close() {
        if (state.getValue().getType() != CameraState.Type.OPEN) return;
        if (torch.getValue() == 1) torch.setValue(0);
        move(CameraState.Type.CLOSING, CameraState.Type.CLOSED);
    }

    private void move(CameraState.Type through, CameraState.Type to) {
        state.setValue(CameraState.create(through));
        state.setValue(CameraState.create(to));
    }

    public CameraInfo getCameraInfo() { return this; }
    public CameraControl getCameraControl() { return this; }
    public LiveData<Integer> getTorchState() { return torch; }
    public LiveData<CameraState> getCameraState() { return state; }
    public boolean hasFlashUnit() { return Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)); }
    public int getLensFacing() { return characteristics.get(CameraCharacteristics.LENS_FACING); }

    public int getSensorRotationDegrees() {
        Integer degrees = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        return degrees == null ? 0 : degrees;
    }

    public ListenableFuture<Object> enableTorch(boolean on) {
        if (!hasFlashUnit()) return new Done(new IllegalStateException("No flash unit"));
        // CameraX fails this case with CameraControl.OperationCanceledException, while this stub
        // uses IllegalStateException.
        if (state.getValue().getType() != CameraState.Type.OPEN) return new Done(new IllegalStateException("Camera is not active."));
        torch.setValue(on ? 1 : 0);
        return new Done(null);
    }

    // A future completed at once, with a value or (a Throwable) a failure.
    static final class Done implements ListenableFuture<Object> {
        private final Object value;

        Done(Object value) { this.value = value; }

        public void addListener(Runnable listener, Executor executor) { executor.execute(listener); }
        public boolean cancel(boolean mayInterrupt) { return false; }
        public boolean isCancelled() { return false; }
        public boolean isDone() { return true; }

        public Object get() throws ExecutionException {
            if (value instanceof Throwable) throw new ExecutionException((Throwable) value);
            return value;
        }

        public Object get(long timeout, TimeUnit unit) throws ExecutionException { return get(); }
    }
}
