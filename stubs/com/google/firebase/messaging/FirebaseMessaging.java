// Stand-in for Firebase Messaging's FirebaseMessaging (not served): only the members this code calls.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    public static class AutoInit {
        public Object messaging;

        public boolean isEnabled() {
            return false;
        }
    }

    public void j() {}
}
