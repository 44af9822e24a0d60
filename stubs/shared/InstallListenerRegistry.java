// Stand-in for Play Core's install listener registry (not served): only the members this code calls.
package shared;

import android.util.Log;
import com.google.android.play.core.install.zza;
import java.util.HashSet;
import java.util.Set;

public class InstallListenerRegistry {
    public interface Listener {
        void onStateUpdate(zza state);
    }

    public static class Logger {
        public void info(String format, Object... args) {
            Log.i("PlayCore", String.format(format, args));
        }
    }

    public final Logger logger = new Logger();
    public final Set<Listener> listeners = new HashSet<>();
}
