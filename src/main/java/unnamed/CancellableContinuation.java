/*
 * Declares operations on a resume callback: resuming with a value, cancelling with a cause, and
 * checking whether the operation is still active.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public interface CancellableContinuation extends Continuation<Object> {
    void b(ResumeCallback callback, Object value);

    void c(ResumeCallback callback);

    boolean cancel(Throwable cause);

    ResumeToken e(ResumeCallback callback, Object value);

    void h(Object token);

    boolean isActive();
}
