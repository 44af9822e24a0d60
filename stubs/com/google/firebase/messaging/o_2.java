// Stand-in for Firebase Messaging's auto-init event handler (not served): only the members this code calls.
package com.google.firebase.messaging;

public class o_2 {
    public FirebaseMessaging.AutoInit a;
}
