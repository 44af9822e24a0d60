/*
 * Wraps one deferred call as a Kotlin Function0 and picks its body by kind. Kind 0 handles a
 * failed point-disposition commit: it records a storage error under that label for the session's
 * key, then applies the upload retry policy with the failure flag. Any other kind casts the six
 * stored objects and hands them to the static SupportedSurfaceCombination.a, returning whatever
 * that returns.
 */
package app.tracking;

import kotlin.jvm.functions.Function0;

import app.tracking.storage.TrackingStorageHelper;

import androidx.camera.camera2.adapter.SupportedSurfaceCombination;

import java.util.LinkedHashMap;
import java.util.List;

import kotlin.Unit;

public final class CommitFailureTask implements Function0<Object> {

    public final Object reporter;
    public final Object sink;
    public final int kind;
    public final Object disposition;
    public final Object context;
    public final Object session;
    public final Object failure;

    /**
     * Constructor order differs from field order: o1 becomes context, o2 session, o3 failure, o4
     * disposition, o5 sink and o6 reporter. Callers of kind 0 must pass uploader, session,
     * exception, policy, response and stamp in that order, or the casts in invoke throw
     * ClassCastException.
     */
    public CommitFailureTask(Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, int i) {
        this.kind = i;
        this.context = o1;
        this.session = o2;
        this.failure = o3;
        this.disposition = o4;
        this.sink = o5;
        this.reporter = o6;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                LocationUploader uploader = ((LocationUploader) context);
                NativeTrackingSession record = ((NativeTrackingSession) session);
                Exception e = (Exception) failure;
                NativeTrackingPolicy policy = (NativeTrackingPolicy) disposition;
                TrackingHttpResponse responseSink = (TrackingHttpResponse) sink;
                OwnerStamp stamp = (OwnerStamp) reporter;

                // The error is recorded before the retry policy runs, so the failure is logged
                // even if applying the policy throws.
                TrackingStorageHelper.recordStorageError(uploader.dbHelper, record.toKey(), "point_disposition_commit_failed", e);

                // False is the same flag the health-event failure path passes, as opposed to true
                // on its success path.
                RequestGate.applyRetryPolicy(uploader.dbHelper, record.toKey(), policy.getUpload(), responseSink, false, stamp);
                return Unit.INSTANCE;
            default:
                return SupportedSurfaceCombination.a(
                        (SupportedSurfaceCombination) context,
                        (SupportedSurfaceCombination.FeatureSettings) session,
                        (List) failure,
                        (LinkedHashMap) disposition,
                        (List) sink,
                        (List) reporter);
        }
    }
}
