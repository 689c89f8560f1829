// Stand-in for IntelliJ IDEA: the application's AsyncExecutionService, behind ReadAction.nonBlocking, written from the
// plugin's calls. The stand-in has one thread and no event queue (see StandInApplication): a submitted computation runs
// at once in a read action (the IDE runs it on the given executor), then its finishOnUiThread callback, unless expired.
package standin.ide;

import com.intellij.openapi.application.AppUIExecutor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.AsyncExecutionService;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.NonBlockingReadAction;
import com.intellij.openapi.application.ReadAction;
import com.intellij.util.ExceptionUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.jetbrains.concurrency.CancellablePromise;

public final class StandInAsyncExecutionService extends AsyncExecutionService {

    @Override
    protected AppUIExecutor createWriteThreadExecutor(ModalityState modality) {
        throw new UnsupportedOperationException("the stand-in has no write-thread executor");
    }

    @Override
    protected <T> NonBlockingReadAction<T> buildNonBlockingReadAction(Callable<? extends T> computation) {
        return new Action<>(computation);
    }

    private static final class Action<T> implements NonBlockingReadAction<T> {
        private final Callable<? extends T> computation;
        private final List<BooleanSupplier> expireConditions = new ArrayList<>();
        private Consumer<? super T> uiThreadAction;

        Action(Callable<? extends T> computation) {
            this.computation = computation;
        }

        @Override
        public NonBlockingReadAction<T> expireWhen(BooleanSupplier expireCondition) {
            expireConditions.add(expireCondition);
            return this;
        }

        @Override
        public NonBlockingReadAction<T> finishOnUiThread(ModalityState modality, Consumer<? super T> uiThreadAction) {
            this.uiThreadAction = uiThreadAction;
            return this;
        }

        /** Nothing to merge: each submitted computation has finished before the next one is submitted. */
        @Override
        public NonBlockingReadAction<T> coalesceBy(Object... equality) {
            return this;
        }

        @Override
        public CancellablePromise<T> submit(Executor backgroundThreadExecutor) {
            Promise<T> promise = new Promise<>(() -> ReadAction.compute(computation::call));
            if (expired()) {
                promise.cancel(false);
                return promise;
            }
            promise.run();
            T value = promise.value();
            if (uiThreadAction != null) ApplicationManager.getApplication().invokeLater(() -> uiThreadAction.accept(value), o -> expired());
            return promise;
        }

        private boolean expired() {
            return expireConditions.stream().anyMatch(BooleanSupplier::getAsBoolean);
        }
    }

    /** The result of a computation that has run: its value, or its failure thrown to the caller (the IDE logs it). */
    private static final class Promise<T> extends FutureTask<T> implements CancellablePromise<T> {
        Promise(Callable<T> computation) {
            super(computation);
        }

        T value() {
            try {
                return get();
            } catch (InterruptedException | ExecutionException e) {
                ExceptionUtil.rethrow(e instanceof ExecutionException ? e.getCause() : e);
                return null;
            }
        }
    }
}
