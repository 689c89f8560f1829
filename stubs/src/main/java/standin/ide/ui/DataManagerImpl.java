// Stand-in for IntelliJ IDEA: DataManager. The focused context is that of the last performed action or, failing
// that, of the last editor a FileEditorManager opened (or one a run sets).
package standin.ide.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import java.awt.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;

public final class DataManagerImpl extends DataManager {
  private static volatile DataContext focusContext;
  private static volatile Editor focusedEditor;

  public static void setFocusContext(@Nullable DataContext context) {
    focusContext = context;
  }

  static void setFocusedEditor(Project project, Editor editor) {
    focusedEditor = editor;
    focusContext = null;
  }

  @Override
  public @NotNull DataContext getDataContext() {
    DataContext c = focusContext;
    if (c != null) {
      return c;
    }
    Editor editor = focusedEditor;
    if (editor != null && !editor.isDisposed()) {
      return DataContexts.forEditor(editor, null);
    }
    return DataContext.EMPTY_CONTEXT;
  }

  @Override
  public @NotNull DataContext getDataContext(@Nullable Component component) {
    return getDataContext();
  }

  @Override
  public @NotNull Promise<DataContext> getDataContextFromFocusAsync() {
    return new DonePromise<>(getDataContext());
  }
}
