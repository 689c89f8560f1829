// Stand-in for IntelliJ IDEA: undo of document edits. The documents of opened editors are watched; the edits
// made during one command form one undo step; undo reverts the last step of the editor's document.
package standin.ide.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Only documents passed to track are recorded, unlike IntelliJ's undo manager, which follows
 * document changes itself. Each edit is kept as offset, old and new text; edits under the same
 * current command join the last step, and an edit made outside any command starts a step of its
 * own.
 */
public final class UndoManagerImpl extends UndoManager {
  private record Change(Document document, int offset, String oldText, String newText) {
  }

  private static final class Step {
    final Object command;
    final List<Change> changes = new ArrayList<>();
    final Set<Document> documents = new LinkedHashSet<>();

    Step(Object command) {
      this.command = command;
    }
  }

  private final Project project;
  private final List<Step> steps = new ArrayList<>();
  private final Set<Document> tracked = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
  private boolean undoing;

  public UndoManagerImpl(@NotNull Project project) {
    this.project = project;
  }

  static @Nullable UndoManagerImpl of(Project project) {
    return project.getService(UndoManager.class) instanceof UndoManagerImpl u ? u : null;
  }

  /** Starts recording the edits of a document. */
  public synchronized void track(@NotNull Document document) {
    if (!tracked.add(document)) {
      return;
    }
    document.addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(@NotNull DocumentEvent event) {
        record(event);
      }
    });
  }

  private synchronized void record(DocumentEvent event) {
    if (undoing) {
      return;
    }
    CommandProcessor processor = CommandProcessor.getInstance();
    Object command = processor == null ? null : processor.getCurrentCommand();
    Step last = steps.isEmpty() ? null : steps.get(steps.size() - 1);
    if (last == null || command == null || last.command != command) {
      last = new Step(command);
      steps.add(last);
    }
    last.changes.add(new Change(event.getDocument(), event.getOffset(), event.getOldFragment().toString(),
        event.getNewFragment().toString()));
    last.documents.add(event.getDocument());
  }

  private static @Nullable Document documentOf(@Nullable FileEditor editor) {
    return editor instanceof TextEditor te ? te.getEditor().getDocument() : null;
  }

  private synchronized @Nullable Step lastStep(@Nullable FileEditor editor) {
    Document document = documentOf(editor);
    for (int i = steps.size() - 1; i >= 0; i--) {
      if (editor == null || steps.get(i).documents.contains(document)) {
        return steps.get(i);
      }
    }
    return null;
  }

  @Override
  public boolean isUndoAvailable(@Nullable FileEditor editor) {
    return lastStep(editor) != null;
  }

  /**
   * Reverts the step's changes newest first across every document the step touched, then drops the
   * step, so nothing is kept for redo.
   */
  @Override
  public void undo(@Nullable FileEditor editor) {
    Step step = lastStep(editor);
    if (step == null) {
      return;
    }
    PsiDocumentManager psiDocuments = PsiDocumentManager.getInstance(project);
    for (Document d : step.documents) {
      psiDocuments.doPostponedOperationsAndUnblockDocument(d);
    }
    ApplicationManager.getApplication().runWriteAction(() -> {
      synchronized (this) {
        undoing = true;
        try {
          for (int i = step.changes.size() - 1; i >= 0; i--) {
            Change c = step.changes.get(i);
            c.document.replaceString(c.offset, c.offset + c.newText.length(), c.oldText);
          }
        } finally {
          undoing = false;
        }
        steps.remove(step);
      }
      for (Document d : step.documents) {
        psiDocuments.commitDocument(d);
      }
    });
  }
}
