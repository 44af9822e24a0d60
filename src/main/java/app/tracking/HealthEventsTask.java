package app.tracking;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;

import kotlin.Unit;

/**
 * Finishes a health-event batch. Kind 0 passes true to the retry policy and marks the batch
 * uploaded. Other kinds pass false, report the HTTP error and count one more upload attempt.
 */
public final class HealthEventsTask implements Function0<Object> {

    public final LocationUploader context;
    public final NativeTrackingSession disposition;
    public final int kind;
    public final UploadPolicy gate;
    public final TrackingHttpResponse sink;
    public final OwnerStamp reporter;
    public final ArrayList events;

    public HealthEventsTask(LocationUploader uploader, NativeTrackingSession record, UploadPolicy policy, TrackingHttpResponse response, OwnerStamp stamp, ArrayList list, int i) {
        this.kind = i;
        this.context = uploader;
        this.disposition = record;
        this.gate = policy;
        this.sink = response;
        this.reporter = stamp;
        this.events = list;
    }

    @Override
    public final Object invoke() {
        int i = 0;

        int kind = this.kind;
        ArrayList events = this.events;
        NativeTrackingSession disposition = this.disposition;
        LocationUploader context = this.context;

        switch (kind) {
            case 0:
                // The retry policy runs before any rows are touched, for the owner of this record.
                RequestGate.applyRetryPolicy(context.dbHelper, disposition.toKey(), this.gate, this.sink, true, this.reporter);
                TrackingDatabase database = context.dbHelper;
                ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(events, 10));
                int size = events.size();
                while (i < size) {
                    Object obj = events.get(i);
                    i++;
                    list.add(Long.valueOf(((QueuedHealthEvent) obj).getId()));
                }
                // Only ids from this batch are marked. An empty batch passes an empty list.
                database.markUploaded("kf_tracking_health_events", list);
                return Unit.INSTANCE;
            default:
                database = context.dbHelper;
                Credentials owner = disposition.toKey();
                UploadPolicy gate = this.gate;
                TrackingHttpResponse sink = this.sink;
                RequestGate.applyRetryPolicy(database, owner, gate, sink, false, this.reporter);
                // The error is reported before attempts are incremented, so if reporting throws,
                // the rows stay unchanged.
                context.handleHttpError(disposition, sink, "health_events");
                database = context.dbHelper;
                list = new ArrayList(CollectionsKt.collectionSizeOrDefault(events, 10));
                size = events.size();
                while (i < size) {
                    Object obj = events.get(i);
                    i++;
                    list.add(Long.valueOf(((QueuedHealthEvent) obj).getId()));
                }
                // Same id collection as the kind 0 branch, but the rows stay queued with a higher
                // attempt count.
                database.incrementUploadAttempts("kf_tracking_health_events", list);
                return Unit.INSTANCE;
        }
    }

}
