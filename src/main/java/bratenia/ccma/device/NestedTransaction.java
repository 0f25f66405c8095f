/*
 * Keeps a stack of opaque tokens over one CompoundStore so that only the outermost begin and the
 * last commit or rollback reach the store. The thread that opens the outermost level owns every
 * inner call until the stack empties. Callbacks registered with onCommit are held until the
 * outermost commit and are dropped on the outermost rollback.
 */
package bratenia.ccma.device;

import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;

/**
 * Methods must be called on the same thread. A commit only commits if it's the outermost.
 * A nested rollback marks the transaction so that it can no longer be committed; the store
 * is rolled back once the outermost level rolls back.
 */
final class NestedTransaction {

    private final CompoundStore cmp;
    /**
     * Each begin pushes a fresh token, and commit or rollback must pass the newest one, so levels
     * close in strict last-in, first-out order.
     */
    private final LinkedList<Object> tokens = Lists.newLinkedList();
    private final List<Runnable> callbacks = Lists.newLinkedList();
    private boolean rollingBack = false;
    /**
     * Null means no level is open, so any commit or rollback then fails the thread check.
     */
    private Thread owner = null;

    public NestedTransaction(CompoundStore cmp) {
        if (cmp == null) {
            throw new IllegalArgumentException();
        }
        this.cmp = cmp;
    }

    public Object begin() {
        checkNotRollingBack();
        if (tokens.isEmpty()) {
            cmp.beginTransaction();
            assert owner == null;
            owner = Thread.currentThread();
        } else {
            checkThread();
        }
        Object token = new Object();
        tokens.addLast(token);
        return token;
    }

    public void commit(Object token) {
        checkThread();
        checkToken(token);
        checkNotRollingBack();
        tokens.removeLast();
        if (tokens.isEmpty()) {
            owner = null;
            cmp.beginTransaction();
            // The callbacks are copied and the list cleared before any of them runs, and
            // runNowOrWait runs them on the FX thread.
            ImmutableList<Runnable> callbacks2 = ImmutableList.copyOf(callbacks);
            callbacks.clear();

            FxThread.runNowOrWait(() -> callbacks2.forEach(Runnable::run));
        }
    }

    public void rollback(Object token) {
        checkThread();
        checkToken(token);
        tokens.removeLast();
        if (tokens.isEmpty()) {
            owner = null;
            // An inner rollback sets the flag, so begin and commit throw until the outer levels
            // also roll back. The outermost rollback clears it for the next transaction.
            rollingBack = false;
            cmp.endTransaction();
            callbacks.clear();
        } else {
            rollingBack = true;
        }
    }

    public void onCommit(Runnable runnable, Object token) {
        if (runnable != null) {
            checkThread();
            checkToken(token);
            callbacks.add(runnable);
        }
    }

    public boolean isRollingBack() {
        return rollingBack;
    }

    private void checkToken(Object token) {
        if (token == null) {
            throw new IllegalArgumentException();
        } else if (token != tokens.getLast()) {
            throw new RuntimeException("unexpected token");
        }
    }

    private void checkNotRollingBack() {
        if (rollingBack) {
            throw new RuntimeException("Can't commit a nested transaction once rollback is initiated");
        }
    }

    private void checkThread() {
        if (owner != Thread.currentThread()) {
            throw new RuntimeException("All nested library method calls must " + "be on the same thread!");
        }
    }

}
