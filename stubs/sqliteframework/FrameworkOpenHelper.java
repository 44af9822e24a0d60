// Stand-in for sqlite-framework's FrameworkSQLiteOpenHelper (Kotlin-internal, so reached through the served factory).
package sqliteframework;

import android.content.Context;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

/**
 * Builds one helper through the library factory from the given settings and forwards every call to
 * it, so it behaves as that helper does.
 */
public class FrameworkOpenHelper implements SupportSQLiteOpenHelper {
    private final SupportSQLiteOpenHelper helper;

    public FrameworkOpenHelper(Context context, String name, Callback callback, boolean useNoBackupDirectory,
            boolean allowDataLossOnRecovery) {
        helper = new FrameworkSQLiteOpenHelperFactory().create(
                new Configuration(context, name, callback, useNoBackupDirectory, allowDataLossOnRecovery));
    }

    @Override
    public String getDatabaseName() {
        return helper.getDatabaseName();
    }

    @Override
    public void setWriteAheadLoggingEnabled(boolean enabled) {
        helper.setWriteAheadLoggingEnabled(enabled);
    }

    @Override
    public SupportSQLiteDatabase getWritableDatabase() {
        return helper.getWritableDatabase();
    }

    @Override
    public SupportSQLiteDatabase getReadableDatabase() {
        return helper.getReadableDatabase();
    }

    @Override
    public void close() {
        helper.close();
    }
}
