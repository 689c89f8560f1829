// Stand-in for IntelliJ IDEA: shadow of the jar's ApplicationUtil (its two methods rewritten) plus showDialogAfterWriteAction, written from the plugin's calls.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.EdtReplacementThread;
import com.intellij.openapi.application.ModalityState;
import com.intellij.util.concurrency.Semaphore;

import java.util.concurrent.atomic.AtomicReference;

public final class ApplicationUtil {

  public ApplicationUtil() {
  }

  /** Queues the runnable on the given UI/write thread. */
  public static void invokeLaterSomewhere(EdtReplacementThread thread, ModalityState modalityState, Runnable runnable) {
    Application app = ApplicationManager.getApplication();
    switch (thread) {
      case WT:
        app.invokeLaterOnWriteThread(runnable, modalityState);
        break;
      case EDT_WITH_IW:
        app.invokeLater(() -> runWithIntendedWrite(app, runnable), modalityState);
        break;
      default:
        app.invokeLater(runnable, modalityState);
    }
  }

  /** Runs the runnable on the given UI/write thread and waits for it; runs it in place when already there. */
  public static void invokeAndWaitSomewhere(EdtReplacementThread thread, ModalityState modalityState, Runnable runnable) {
    Application app = ApplicationManager.getApplication();
    switch (thread) {
      case WT:
        if (app.isWriteIntentLockAcquired()) {
          runnable.run();
          return;
        }
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Semaphore done = new Semaphore(1);
        app.invokeLaterOnWriteThread(() -> {
          try {
            runnable.run();
          }
          catch (Throwable t) {
            failure.set(t);
          }
          finally {
            done.up();
          }
        }, modalityState);
        done.waitFor();
        Throwable t = failure.get();
        if (t instanceof RuntimeException) throw (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        if (t != null) throw new RuntimeException(t);
        break;
      case EDT_WITH_IW:
        if (app.isDispatchThread()) {
          runWithIntendedWrite(app, runnable);
        }
        else {
          app.invokeAndWait(() -> runWithIntendedWrite(app, runnable), modalityState);
        }
        break;
      default:
        if (app.isDispatchThread()) {
          runnable.run();
        }
        else {
          app.invokeAndWait(runnable, modalityState);
        }
    }
  }

  private static void runWithIntendedWrite(Application app, Runnable runnable) {
    if (app instanceof ApplicationEx) {
      ((ApplicationEx) app).runIntendedWriteActionOnCurrentThread(runnable);
    }
    else {
      runnable.run();
    }
  }

  /**
   * Shows a dialog once no write action is running. The stand-in application has no write lock to
   * wait for (its write actions run in place, and its invokeLater runs the runnable at once), so the
   * dialog is shown at once.
   */
  public static void showDialogAfterWriteAction(Runnable runnable) {
    runnable.run();
  }
}
