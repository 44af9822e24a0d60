// Stand-in for Play In-App Update's AppUpdateInfo (not served): only the members this code calls.
package a3;

import android.app.PendingIntent;

import java.util.Collections;
import java.util.Set;

/**
 * Methods a and b ignore their options and always give an empty set and null, unlike Play's
 * AppUpdateInfo, which derives both from the options.
 */
public class a_2 {
    public final String a;
    public final int b;
    public final int c;
    public final int d;
    public final Integer e;
    public final int f;

    public a_2(String packageName, int availableVersionCode, int updateAvailability, int installStatus, Integer stalenessDays, int priority) {
        this.a = packageName;
        this.b = availableVersionCode;
        this.c = updateAvailability;
        this.d = installStatus;
        this.e = stalenessDays;
        this.f = priority;
    }

    public Set<Integer> a(m_2 options) {
        return Collections.emptySet();
    }

    public PendingIntent b(m_2 options) {
        return null;
    }
}
