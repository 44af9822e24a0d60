// Stand-in for CameraX's ProcessCameraProvider (not served): only the members this code calls.
package androidx.camera.lifecycle;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import androidx.camera.camera2.impl.e_2;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProcessCameraProvider {
    private final List<DeviceCamera> cameras = new ArrayList<>();

    // The cameras are the device's, as CameraManager lists them.
    public static ListenableFuture<Object> getInstance(Context context) {
        ProcessCameraProvider provider = new ProcessCameraProvider();
        CameraManager manager = context.getSystemService(CameraManager.class);
        try {
            for (String id : manager.getCameraIdList()) {
                provider.cameras.add(new DeviceCamera(manager.getCameraCharacteristics(id)));
            }
        } catch (CameraAccessException e) {
            return new DeviceCamera.Done(e);
        }
        return new DeviceCamera.Done(provider);
    }

    public List<CameraInfo> getAvailableCameraInfos() {
        return Collections.unmodifiableList(cameras);
    }

    public void unbindAll() {
        for (DeviceCamera camera : cameras) camera.unbind();
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (DeviceCamera camera : cameras) {
            if (camera.getLensFacing() == selector.getLensFacing()) {
                camera.bind(owner);
                return camera;
            }
        }
        throw new IllegalArgumentException("No available camera can be found");
    }

    public static final class Companion {
        public static Object a(e_2 captured, Object input) {
            return null;
        }
    }
}
