// Stand-in for IntelliJ IDEA: shadow of the jar's NonBlockingReadAction interface plus inSmartMode, written from the plugin's calls.
package com.intellij.openapi.application;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import org.jetbrains.concurrency.CancellablePromise;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public interface NonBlockingReadAction<T> {

  NonBlockingReadAction<T> expireWhen(BooleanSupplier expireCondition);

  NonBlockingReadAction<T> finishOnUiThread(ModalityState modality, Consumer<? super T> uiThreadAction);

  NonBlockingReadAction<T> coalesceBy(Object... equality);

  CancellablePromise<T> submit(Executor backgroundThreadExecutor);

  /**
   * The computation needs the project's indexes and expires with the project. The stand-in
   * environment never enters dumb mode, so only the expiry is left to arrange.
   */
  default NonBlockingReadAction<T> inSmartMode(Project project) {
    return expireWhen(project::isDisposed);
  }

  /**
   * The computation must see committed documents. The stand-in commits the project's documents when
   * the action is set up (the plugin sets it up on the UI thread right before submitting it).
   */
  default NonBlockingReadAction<T> withDocumentsCommitted(Project project) {
    if (!project.isDisposed()) PsiDocumentManager.getInstance(project).commitAllDocuments();
    return this;
  }
}
