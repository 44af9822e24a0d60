// Stand-in for Flutter's FlutterActivity: a real Activity (a LifecycleOwner, as Flutter's is) that
// builds an engine, lets the subclass configure it, then "runs" the Dart entry point (recorded on
// the DartExecutor).
package io.flutter.embedding.android;

import android.os.Bundle;
import androidx.core.app.ComponentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import java.util.List;

public class FlutterActivity extends ComponentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
        flutterEngine.getDartExecutor().executeDartEntrypoint(
                getDartEntrypointLibraryUri(), getDartEntrypointFunctionName(), getDartEntrypointArgs());
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public String getDartEntrypointFunctionName() {
        return "main";
    }

    public String getDartEntrypointLibraryUri() {
        return null;
    }

    public List<String> getDartEntrypointArgs() {
        return null;
    }

    public boolean shouldHandleDeeplinking() {
        return false;
    }
}
