// Stand-in for an obfuscated Firebase Messaging class (not served): only the members this code calls.
package com.google.firebase.messaging;

import android.content.Intent;

public class E_2 {
    public static void a(Intent intent) {
    }
}
