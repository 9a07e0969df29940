/*
 * Stand-in for the platform's transactions: a handle collects the undo steps of the saves made
 * on its thread while it is open, and runs them on close when it was marked for rollback.
 */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        return open();
    }

    public static TXHandle requiresNew() {
        return open();
    }

    private static TXHandle open() {
        TXHandle handle = new TXHandle();
        OPEN.get().push(handle);
        return handle;
    }

    /**
     * Called by the store after each save; without an open handle the save stands.
     */
    public static void onSave(Runnable undo) {
        OPEN.get().forEach(handle -> handle.undo.push(undo));
    }
}
