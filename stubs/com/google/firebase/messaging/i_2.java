// Stand-in for Firebase Messaging's service binding helper (not served): only the members this code calls.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class i_2 {
    private i_2() {
    }

    public static Task<Object> a(Context context, Intent intent, boolean enabled) {
        return Tasks.forResult((Object) (-1));
    }
}
