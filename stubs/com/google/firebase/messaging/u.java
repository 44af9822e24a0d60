// Stand-in for emoji2's MetadataRepo under this obfuscated name (not served): only the members this code calls.
package com.google.firebase.messaging;

import android.graphics.Typeface;

public class u {
    public u(Typeface typeface, Object metadata) {}
}
