/*
 * Holds a method string and an optional, lazily created map. build freezes a copy of the map into
 * a W3.c_2, while text and replacePlaceholders read string templates from the same map.
 */
package app.jobalert;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RequestBuilder {
    public HashMap annotations;
    public final String method;

    public RequestBuilder(String str, HashMap map) {
        this.annotations = map;
        this.method = str;
    }

    public final W3.c_2 build() {
        Map all;
        if (this.annotations == null) {
            // With no map, the shared immutable empty map is used; otherwise a copy is wrapped, so
            // later additions do not alter an already built result.
            all = Collections.EMPTY_MAP;
        } else {
            HashMap map = this.annotations;
            all = Collections.unmodifiableMap(new HashMap(map));
        }
        return new W3.c_2(this.method, all);
    }

    public final String text(String str) {
        // A missing key, or no map yet, yields an empty string, never null.
        String str2 = this.annotations == null ? null : (String) this.annotations.get(str);
        return str2 == null ? "" : str2;
    }

    // Replaces every "{key}" in the looked-up template with its paired value.
    public final String replacePlaceholders(String str, kotlin.Pair... pairs) {
        String annotationValue = text(str);
        for (kotlin.Pair pair : pairs) {
            String str2 = (String) pair.getFirst();
            // Example: the template "{count} jobs" with the pair (count, "3") gives "3 jobs";
            // placeholders with no matching pair stay as written.
            annotationValue = annotationValue.replace("{" + str2 + "}", (String) pair.getSecond());
        }
        return annotationValue;
    }

    public final void addAnnotation(Annotation annotation) {
        if (this.annotations == null) {
            this.annotations = new HashMap();
        }
        // Keys are annotation types, so adding a second annotation of the same type replaces the
        // first.
        this.annotations.put(annotation.annotationType(), annotation);
    }

    public RequestBuilder(String str) {
        this.annotations = null;
        this.method = str;
    }
}
