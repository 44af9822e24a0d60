// Stand-in for a WorkManager database lambda (not in the served 2.10): only the members this code calls.
package app.data;

import androidx.work.impl.WorkDatabase;

public interface DatabaseAction {
    Object invoke(WorkDatabase database);
}
