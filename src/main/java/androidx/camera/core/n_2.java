/*
 * Session error listener holding a UseCase; kind 0 forwards the failing config and error to
 * ImageCapture.a, any other kind to Preview.a, so the stored use case must be the matching
 * subclass.
 */
package androidx.camera.core;

import androidx.camera.core.impl.SessionConfig;

public final class n_2 implements SessionConfig.ErrorListener {
    public final UseCase b;
    // Selects which of the calls below is made.
    public final int a;

    public n_2(UseCase useCase, int kind) {
        this.a = kind;
        this.b = useCase;
    }

    @Override // androidx.camera.core.impl.SessionConfig.ErrorListener
    public final void onError(SessionConfig sessionConfig, SessionConfig.SessionError sessionError) {
        if (this.a != 0) {
            Preview.a((Preview) this.b, sessionConfig, sessionError);
        } else {
            ImageCapture.a((ImageCapture) this.b, sessionConfig, sessionError);
        }
    }
}
