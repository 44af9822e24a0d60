// Stand-in for WorkManager's WorkForegroundUpdater fields (package-private in the served class): only the members this code calls.
package workutil;

import androidx.work.impl.model.WorkSpecDao;

public class ForegroundUpdater {
    public WorkSpecDao workSpecDao;
    public Object processor;
}
