// Stand-in for IntelliJ IDEA: WriteCommandAction (runs code in a write action inside an undoable command),
// written from the plugin's calls.
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThrowableRunnable;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sends every builder and static call through execute, which wraps the computation in a command
 * and a write action and rethrows what it throws; the files passed in are never used, unlike
 * IntelliJ, which first makes them writable and skips the action if it cannot.
 */
public abstract class WriteCommandAction<T> {
  protected WriteCommandAction() {
  }

  public interface BuilderBase {
    <E extends Throwable> void run(@NotNull ThrowableRunnable<E> action) throws E;

    <R, E extends Throwable> R compute(@NotNull ThrowableComputable<R, E> action) throws E;
  }

  public interface Builder extends BuilderBase {
    @NotNull Builder withName(@Nullable String name);

    @NotNull Builder withGroupId(@Nullable String groupId);

    @NotNull Builder withGlobalUndo();

    @NotNull Builder shouldRecordActionForActiveDocument(boolean value);
  }

  private static final class BuilderImpl implements Builder {
    private final Project project;
    private final List<PsiFile> files;
    private String name;
    private String groupId;

    BuilderImpl(Project project, List<PsiFile> files) {
      this.project = project;
      this.files = files;
    }

    @Override
    public @NotNull Builder withName(@Nullable String name) {
      this.name = name;
      return this;
    }

    @Override
    public @NotNull Builder withGroupId(@Nullable String groupId) {
      this.groupId = groupId;
      return this;
    }

    /**
     * This and shouldRecordActionForActiveDocument only return the builder here, while IntelliJ
     * uses them to set how the command joins the undo history.
     */
    @Override
    public @NotNull Builder withGlobalUndo() {
      return this;
    }

    @Override
    public @NotNull Builder shouldRecordActionForActiveDocument(boolean value) {
      return this;
    }

    @Override
    public <E extends Throwable> void run(@NotNull ThrowableRunnable<E> action) throws E {
      compute(() -> {
        action.run();
        return null;
      });
    }

    @Override
    public <R, E extends Throwable> R compute(@NotNull ThrowableComputable<R, E> action) throws E {
      return execute(project, name, groupId, action);
    }
  }

  /** Runs the computation in a command (for undo) and, inside it, in a write action; rethrows what it throws. */
  @SuppressWarnings("unchecked")
  private static <R, E extends Throwable> R execute(@Nullable Project project, @Nullable String name, @Nullable String groupId,
                                                    @NotNull ThrowableComputable<R, E> action) throws E {
    Object[] result = new Object[1];
    Throwable[] error = new Throwable[1];
    CommandProcessor.getInstance().executeCommand(project, () -> ApplicationManager.getApplication().runWriteAction(() -> {
      try {
        result[0] = action.compute();
      } catch (Throwable t) {
        error[0] = t;
      }
    }), name == null ? "" : name, groupId);
    if (error[0] != null) {
      throw (E) error[0];
    }
    return (R) result[0];
  }

  public static @NotNull Builder writeCommandAction(@Nullable Project project) {
    return new BuilderImpl(project, List.of());
  }

  public static @NotNull Builder writeCommandAction(@Nullable Project project, PsiFile @NotNull ... files) {
    return new BuilderImpl(project, List.of(files));
  }

  public static @NotNull Builder writeCommandAction(@NotNull PsiFile first, PsiFile @NotNull ... others) {
    PsiFile[] all = new PsiFile[others.length + 1];
    all[0] = first;
    System.arraycopy(others, 0, all, 1, others.length);
    return writeCommandAction(first.getProject(), all);
  }

  public static void runWriteCommandAction(@Nullable Project project, @NotNull Runnable runnable) {
    runWriteCommandAction(project, "Undefined", null, runnable);
  }

  public static void runWriteCommandAction(@Nullable Project project, @Nullable String commandName, @Nullable String groupId,
                                           @NotNull Runnable runnable, PsiFile @NotNull ... files) {
    execute(project, commandName, groupId, () -> {
      runnable.run();
      return null;
    });
  }

  public static <T> T runWriteCommandAction(@Nullable Project project, @NotNull Computable<T> computable) {
    return execute(project, "Undefined", null, computable::compute);
  }

  public static <T, E extends Throwable> T runWriteCommandAction(@Nullable Project project,
                                                                 @NotNull ThrowableComputable<T, E> computable) throws E {
    return execute(project, "Undefined", null, computable);
  }
}
