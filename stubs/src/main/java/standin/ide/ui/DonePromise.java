// Stand-in for IntelliJ IDEA: a Promise that already has its value (handlers run at once, in the caller's thread).
package standin.ide.ui;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;

/**
 * A promise already resolved with its value: success and processed handlers run at once on the
 * caller's thread, and error handlers never run.
 */
public final class DonePromise<T> implements Promise<T> {
  private final T value;

  public DonePromise(T value) {
    this.value = value;
  }

  @Override
  public @NotNull Promise<T> onSuccess(@NotNull Consumer<? super T> handler) {
    handler.accept(value);
    return this;
  }

  @Override
  public @NotNull Promise<T> onError(@NotNull Consumer<? super Throwable> handler) {
    return this;
  }

  @Override
  public @NotNull Promise<T> onProcessed(@NotNull Consumer<? super T> processed) {
    processed.accept(value);
    return this;
  }

  @Override
  public <R> @NotNull Promise<R> then(@NotNull Function<? super T, ? extends R> done) {
    return new DonePromise<>(done.apply(value));
  }

  @Override
  public T blockingGet(int timeout, @NotNull TimeUnit timeUnit) {
    return value;
  }

  @Override
  public @NotNull State getState() {
    return State.SUCCEEDED;
  }
}
