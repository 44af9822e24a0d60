/*
 * Settles one health-event upload attempt as a Kotlin Function0, chosen by kind. Kind 0 is the
 * success path: it applies the retry policy with true, then marks every event's id uploaded in the
 * kf_tracking_health_events table. Any other kind applies the policy with false and reports the
 * HTTP error under health_events. It then bumps the upload-attempt count for the same ids.
 */
package app.tracking;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;

import kotlin.Unit;

public final class HealthEventsTask implements Function0<Object> {

    public final LocationUploader uploader;
    public final NativeTrackingSession session;
    public final int kind;
    public final UploadPolicy policy;
    public final TrackingHttpResponse response;
    public final OwnerStamp stamp;
    public final ArrayList events;

    public HealthEventsTask(LocationUploader uploader, NativeTrackingSession record, UploadPolicy policy, TrackingHttpResponse response, OwnerStamp stamp, ArrayList list, int i) {
        this.kind = i;
        this.uploader = uploader;
        this.session = record;
        this.policy = policy;
        this.response = response;
        this.stamp = stamp;
        this.events = list;
    }

    @Override
    public final Object invoke() {
        int i = 0;

        int kind = this.kind;
        ArrayList events = this.events;
        NativeTrackingSession session = this.session;
        LocationUploader uploader = this.uploader;

        switch (kind) {
            case 0:
                // The retry policy is applied before the ids are collected. A
                // non-QueuedHealthEvent element then throws only after the policy has already run.
                RequestGate.applyRetryPolicy(uploader.dbHelper, session.toKey(), policy, response, true, stamp);
                TrackingDatabase database = uploader.dbHelper;
                // Collects ids in list order into a list presized to the event count. Events with
                // ids 4 and 9 give [4, 9] for markUploaded.
                ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(events, 10));
                int size = events.size();
                while (i < size) {
                    Object obj = events.get(i);
                    i++;
                    list.add(Long.valueOf(((QueuedHealthEvent) obj).getId()));
                }
                database.markUploaded("kf_tracking_health_events", list);
                return Unit.INSTANCE;
            default:
                database = uploader.dbHelper;
                Credentials owner = session.toKey();
                // The failure path reuses the database, list and i variables declared in case 0.
                // Those belong to the switch's shared scope, and i is still 0 here.
                RequestGate.applyRetryPolicy(database, owner, policy, response, false, stamp);
                uploader.handleHttpError(session, response, "health_events");
                list = new ArrayList(CollectionsKt.collectionSizeOrDefault(events, 10));
                size = events.size();
                while (i < size) {
                    Object obj = events.get(i);
                    i++;
                    list.add(Long.valueOf(((QueuedHealthEvent) obj).getId()));
                }
                database.incrementUploadAttempts("kf_tracking_health_events", list);
                return Unit.INSTANCE;
        }
    }

}
