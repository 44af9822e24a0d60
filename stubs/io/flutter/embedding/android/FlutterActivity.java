// Stand-in for Flutter's FlutterActivity: a real Activity that builds an engine, lets the
// subclass configure it, then "runs" the Dart entry point (recorded on the DartExecutor).
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;
import java.util.List;

public class FlutterActivity extends Activity {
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
