// Stand-in for IntelliJ IDEA: Promise (a result that comes later), written from the plugin's calls.
package org.jetbrains.concurrency;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Promise<T> {
  enum State { PENDING, SUCCEEDED, REJECTED }

  @NotNull Promise<T> onSuccess(@NotNull Consumer<? super T> handler);

  @NotNull Promise<T> onError(@NotNull Consumer<? super Throwable> handler);

  @NotNull Promise<T> onProcessed(@NotNull Consumer<? super T> processed);

  <SUB_RESULT> @NotNull Promise<SUB_RESULT> then(@NotNull Function<? super T, ? extends SUB_RESULT> done);

  @Nullable T blockingGet(int timeout, @NotNull TimeUnit timeUnit) throws java.util.concurrent.TimeoutException,
      java.util.concurrent.ExecutionException;

  @NotNull State getState();

  default boolean isSucceeded() {
    return getState() == State.SUCCEEDED;
  }
}
