// Stand-in for datatransport's SQLiteEventStore (not served): only the members this code calls.
package eventstore;

import android.database.sqlite.SQLiteDatabase;
import queries.StoreQuery;

public class WorkScheduler {
    public interface Clock {
        long getTime();
    }

    public Clock clock;

    public SQLiteDatabase getDatabase() {
        return null;
    }

    public Object runInTransaction(StoreQuery query) {
        return null;
    }
}
