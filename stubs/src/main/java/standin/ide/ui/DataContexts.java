// Stand-in for IntelliJ IDEA: building DataContexts and performing actions with them, as the IDE does when the
// user invokes an action. A context is a map DataKey -> value; an editor context also gives the project, the
// file, the PSI file and the PSI element at the caret.
package standin.ide.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DataContexts {
  private DataContexts() {
  }

  /** A context giving exactly these values. */
  public static @NotNull DataContext of(@NotNull Map<DataKey<?>, ?> values) {
    Map<String, Object> byName = new HashMap<>();
    values.forEach((k, v) -> byName.put(k.getName(), v));
    return new DataContext() {
      @Override
      public @Nullable Object getData(@NotNull String dataId) {
        return byName.get(dataId);
      }

      @Override
      public String toString() {
        return byName.keySet().toString();
      }
    };
  }

  /** The context of an editor: project, editor, file, PSI file and PSI element at the caret (or the given one). */
  public static @NotNull DataContext forEditor(@NotNull Editor editor, @Nullable PsiElement element) {
    Map<DataKey<?>, Object> values = new HashMap<>();
    Project project = editor.getProject();
    values.put(CommonDataKeys.EDITOR, editor);
    values.put(CommonDataKeys.HOST_EDITOR, editor);
    if (project != null) {
      values.put(CommonDataKeys.PROJECT, project);
    }
    VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
    if (file != null) {
      values.put(CommonDataKeys.VIRTUAL_FILE, file);
      values.put(CommonDataKeys.VIRTUAL_FILE_ARRAY, new VirtualFile[]{file});
    }
    if (project != null) {
      PsiFile psiFile = ApplicationManager.getApplication().runReadAction(
          (Computable<PsiFile>) () -> PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument()));
      if (psiFile != null) {
        values.put(CommonDataKeys.PSI_FILE, psiFile);
        PsiElement at = element != null ? element : ApplicationManager.getApplication().runReadAction(
            (Computable<PsiElement>) () -> psiFile.findElementAt(editor.getCaretModel().getOffset()));
        if (at != null) {
          values.put(CommonDataKeys.PSI_ELEMENT, at);
        }
      }
    } else if (element != null) {
      values.put(CommonDataKeys.PSI_ELEMENT, element);
    }
    return of(values);
  }

  public static @NotNull AnActionEvent event(@NotNull AnAction action, @NotNull DataContext context, @NotNull String place) {
    return AnActionEvent.createFromAnAction(action, null, place, context);
  }

  /** Runs the action's update and returns the presentation it leaves. */
  public static @NotNull Presentation update(@NotNull AnAction action, @NotNull DataContext context, @NotNull String place) {
    AnActionEvent e = event(action, context, place);
    action.update(e);
    return e.getPresentation();
  }

  /**
   * As the user invoking the action: update, then actionPerformed if the action is enabled and visible.
   * Recorded in Shown; returns whether it was performed.
   */
  public static boolean perform(@NotNull AnAction action, @NotNull DataContext context, @NotNull String place) {
    AnActionEvent e = event(action, context, place);
    action.update(e);
    Presentation p = e.getPresentation();
    Shown.Entry entry = Shown.record(Shown.Kind.ACTION, place, p.getText() != null ? p.getText() : action.getClass().getSimpleName());
    if (!p.isEnabled() || !p.isVisible()) {
      entry.result = "not available (" + p + ")";
      return false;
    }
    DataManagerImpl.setFocusContext(context);
    action.actionPerformed(e);
    entry.result = "performed";
    return true;
  }
}
