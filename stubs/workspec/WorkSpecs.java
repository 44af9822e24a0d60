// Stand-in for WorkManager's WorkSpec.generationalId() extension (not callable from Kotlin in this form): only the members this code calls.
package workspec;

import androidx.work.impl.model.WorkGenerationalId;
import androidx.work.impl.model.WorkSpec;

public class WorkSpecs {
    public static WorkGenerationalId generationOf(WorkSpec workSpec) {
        return null;
    }
}
