/*
 * Consumer that hands each accepted input packet, with the stored ProcessingNode, to
 * ProcessingNode.c for kind 0 or ProcessingNode.e otherwise; a value that is not a packet fails
 * the cast.
 */
package androidx.camera.core.imagecapture;

import androidx.core.util.Consumer;

public final class g_2 implements Consumer {
    // Selects which of the calls below is made.
    public final int a;
    public final ProcessingNode b;

    public g_2(ProcessingNode processingNode, int kind) {
        this.a = kind;
        this.b = processingNode;
    }

    @Override // androidx.core.util.Consumer
    public final void accept(Object obj) {
        if (this.a != 0) {
            ProcessingNode.e(this.b, (ProcessingNode.InputPacket) obj);
        } else {
            ProcessingNode.c(this.b, (ProcessingNode.InputPacket) obj);
        }
    }
}
