package app.scanner;

import androidx.camera.core.ImageAnalysis;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.Job;

/**
 * The scanner camera's state: the analysis use case that follows the display rotation, the auto
 * torch's light sensor, the torch-state listener, and the auto-torch job. While that job is set
 * the torch reports 2 (auto) instead of the camera's own torch state.
 */
public final class JobState {
    public ImageAnalysis imageAnalysis;
    public SensorState sensorState;
    public Function1<Integer, Unit> torchCallback;
    public Job pendingJob;
}
