// Stand-in for an obfuscated Firebase Messaging class (not served): only the members this code calls.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.TaskCompletionSource;

public class G {
    public TaskCompletionSource<Void> b;
}
