// Stand-in for IntelliJ IDEA: shadow of the jar's Application interface (all its members kept) plus two default methods the plugin calls.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.concurrent.Future;

public interface Application extends ComponentManager {

  // --- members of the jar version ---

  default void invokeLaterOnWriteThread(Runnable action) {
    invokeLater(action, getDefaultModalityState());
  }

  default void invokeLaterOnWriteThread(Runnable action, ModalityState modal) {
    invokeLater(action, modal);
  }

  void runReadAction(Runnable action);

  <T> T runReadAction(Computable<T> computation);

  <T, E extends Throwable> T runReadAction(ThrowableComputable<T, E> computation) throws E;

  void runWriteAction(Runnable action);

  <T, E extends Throwable> T runWriteAction(ThrowableComputable<T, E> computation) throws E;

  boolean hasWriteAction(Class<?> actionClass);

  void assertReadAccessAllowed();

  void assertWriteAccessAllowed();

  void assertIsDispatchThread();

  void assertIsNonDispatchThread();

  void assertWriteIntentLockAcquired();

  void addApplicationListener(ApplicationListener listener, Disposable parent);

  boolean isWriteAccessAllowed();

  boolean isReadAccessAllowed();

  boolean isDispatchThread();

  boolean isWriteIntentLockAcquired();

  void invokeLater(Runnable runnable);

  void invokeLater(Runnable runnable, Condition<?> expired);

  void invokeLater(Runnable runnable, ModalityState state);

  void invokeLater(Runnable runnable, ModalityState state, Condition<?> expired);

  void invokeAndWait(Runnable runnable, ModalityState modalityState) throws ProcessCanceledException;

  ModalityState getCurrentModalityState();

  ModalityState getDefaultModalityState();

  ModalityState getAnyModalityState();

  boolean isUnitTestMode();

  boolean isHeadlessEnvironment();

  boolean isInternal();

  boolean isEAP();

  <T> T getServiceByClassName(String serviceClassName);

  // --- members the plugin uses (MockApplication has its own implementations) ---

  /** Runs the action on a pooled background thread. */
  default Future<?> executeOnPooledThread(Runnable action) {
    return AppExecutorUtil.getAppExecutorService().submit(action);
  }

  /** Runs the computation under the write lock and returns its result. */
  default <T> T runWriteAction(Computable<T> computation) {
    return runWriteAction((ThrowableComputable<T, RuntimeException>) computation::compute);
  }
}
