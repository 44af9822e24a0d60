/*
 * Runnable binding a ProcessingNode to one input packet; it calls ProcessingNode.f for kind 0, h
 * for kind 1 and g for any other kind, with the node and packet as arguments.
 */
package androidx.camera.core.imagecapture;

public final class f_2 implements Runnable {
    // Selects which of the calls below is made.
    public final int j;
    public final ProcessingNode k;
    public final ProcessingNode.InputPacket l;

    public f_2(ProcessingNode processingNode, ProcessingNode.InputPacket inputPacket, int kind) {
        this.j = kind;
        this.k = processingNode;
        this.l = inputPacket;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.j;
        if (i != 0) {
            if (i != 1) {
                ProcessingNode.g(this.k, this.l);
            } else {
                ProcessingNode.h(this.k, this.l);
            }
        } else {
            ProcessingNode.f(this.k, this.l);
        }
    }
}
