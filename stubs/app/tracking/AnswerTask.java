// Stand-in for the library lambda the code names AnswerTask (not in the tree under any name): holds what it captured; running it does nothing.
package app.tracking;

import kotlin.jvm.functions.Function0;

final class AnswerTask implements Function0<Object> {
    final Object owner;
    final Object encoder;
    final long deadline;
    final Object answer;

    AnswerTask(Object owner, Object encoder, long deadline, Object answer) {
        this.owner = owner;
        this.encoder = encoder;
        this.deadline = deadline;
        this.answer = answer;
    }

    @Override
    public Object invoke() {
        return null;
    }
}
