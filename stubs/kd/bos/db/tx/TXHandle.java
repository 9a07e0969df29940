/*
 * Stand-in for the platform's transaction handle; see TX.
 */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TXHandle implements AutoCloseable {

    final Deque<Runnable> undo = new ArrayDeque<>();

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.OPEN.get().remove(this);
        if (rollback) {
            // Newest save first, so each object ends as it was when the handle opened.
            undo.forEach(Runnable::run);
        }
    }
}
