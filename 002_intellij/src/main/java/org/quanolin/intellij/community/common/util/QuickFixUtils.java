/*
 * Helpers for quick fixes that rewrite Java and JSON literals, delete files, and rename them with
 * custom text. Each literal rewrite checks that the element is valid and writable, swaps it for a
 * newly built literal with the formatter disabled, and keeps the element that replace returns,
 * because the old one is no longer in the tree. If the file is the one selected in an editor,
 * basic completion may then be started and the document's postponed operations are flushed. The
 * literal rewrites open no write action of their own.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.codeInsight.CodeInsightBundle;
import com.intellij.codeInsight.completion.CodeCompletionHandlerBase;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.daemon.impl.quickfix.RenameFileFix;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonBooleanLiteral;
import com.intellij.json.psi.JsonElementGenerator;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.application.ex.ApplicationUtil;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QuickFixUtils {

  /**
   * The element only serves to find the file. A file with no virtual file, such as one built in
   * memory, is left alone, and an IOException from deletion is swallowed.
   */
  public static void safeDeleteFileIfPossible(@NotNull Project project, PsiElement element) {
    final PsiFile containingFile = element.getContainingFile();
    final VirtualFile virtualFile = containingFile.getVirtualFile();
    if (virtualFile != null) {
      try {
        // насильно выполнить отложенные до этого изменения перед удалением файла
        safeDoPostponedOperationsIfPossible(project, element);
        // Deleting through the virtual file system needs write access, hence the write action; the
        // element is passed as the requestor of the event.
        WriteAction.run(() -> virtualFile.delete(element));
      } catch (IOException ignored) {
      }
    }
  }

  public static void clearJavaLiteralValueAndInvokeAutoCompleteIfPossible(@NotNull Project project, PsiElement element) {
    if (element.isValid() && element.isWritable()) {
      // пытаемся очистить значение литерала, чтобы была возможность вызвать AutoCompletion и далее вручную продолжить ввод
      if (element instanceof PsiLiteralExpression) {
        final PsiLiteralExpression psiLiteralExpression = (PsiLiteralExpression) element;
        // Any kind of literal becomes an empty string literal, so a number such as 42 turns into
        // an empty pair of quotes. The text is parsed in the element's context.
        final PsiLiteralExpression replacement = (PsiLiteralExpression) JavaPsiFacade.getElementFactory(project)
            .createExpressionFromText("\"\"", element);
        final AtomicReference<PsiElement> replaced = new AtomicReference<>();
        CodeStyleManager.getInstance(project)
            .performActionWithFormatterDisabled((Runnable) () -> replaced.set(psiLiteralExpression.replace(replacement)));
        safeInvokeAutocompleteAndDoPostponedOperations(project, replaced.get());
      }
    }
  }

  public static void clearJsonStringLiteralValueAndInvokeAutoCompliteIfPossible(@NotNull Project project, PsiElement element) {
    if (element.isValid() && element.isWritable()) {
      // пытаемся очистить значение JSON-строки, чтобы была возможность вызвать AutoCompletion и далее вручную продолжить ввод
      if (element instanceof JsonStringLiteral) {
        // Builds a JSON string literal with empty content to stand in for the old one. Elements of
        // any other JSON type are left as they are.
        final JsonStringLiteral replacedJsonStringLiteral = new JsonElementGenerator(project).createStringLiteral("");
        final AtomicReference<PsiElement> replace = new AtomicReference<>();
        CodeStyleManager.getInstance(project)
            .performActionWithFormatterDisabled((Runnable) () -> replace.set(element.replace(replacedJsonStringLiteral)));
        safeInvokeAutocompleteAndDoPostponedOperations(project, replace.get());
      }
    }
  }

  private static void safeInvokeAutocompleteAndDoPostponedOperations(@NotNull Project project, @Nullable PsiElement element) {
    // The method does nothing if the element is null, the file has no virtual file, or no editor
    // is selected for the file.
    if (element != null) {
      final VirtualFile virtualFile = element.getContainingFile().getVirtualFile();
      if (virtualFile != null) {
        final FileEditor fileEditor = FileEditorManager.getInstance(project).getSelectedEditor(virtualFile);
        final EditorEx editor = EditorUtil.getEditorEx(fileEditor);
        if (editor != null) {
          // Completion is handed to showDialogAfterWriteAction so that it does not open inside the
          // write action that made the replacement. The document is then unblocked.
          ApplicationUtil.showDialogAfterWriteAction(() -> new CodeCompletionHandlerBase(CompletionType.BASIC)
              .invokeCompletion(project, editor));
          final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
          psiDocumentManager.doPostponedOperationsAndUnblockDocument(editor.getDocument());
        }
      }
    }
  }

  /**
   * Quick fix whose name and family name are both the given message. Applying it clears the
   * literal at the problem descriptor's element and starts completion.
   */
  public record ClearJavaPsiLiteralValueAndCallAutocompletionFix(String msg, PsiElement element) implements LocalQuickFix {

    @Override
    public boolean availableInBatchMode() {
      // The fix ends in an interactive completion popup, so it is kept out of batch runs.
      return false;
    }

    public @NotNull String getName() {
      return msg;
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return msg;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      clearJavaLiteralValueAndInvokeAutoCompleteIfPossible(project, descriptor.getPsiElement());
    }
  }

  /**
   * newValue is Java source text that must parse to a literal, otherwise the cast throws a
   * ClassCastException. The new element is not kept; completion is placed using the given file and
   * caret offset instead.
   */
  public static void changeJavaLiteralValueAndInvokeAutoCompleteIfPossible(@NotNull Project project,
                                                                           PsiElement element, String newValue,
                                                                           int offSetForCaret, PsiFile file) {
    if (element.isValid() && element.isWritable()) {
      if (element instanceof PsiLiteralExpression) {
        final PsiLiteralExpression psiLiteralExpression = (PsiLiteralExpression) element;
        final PsiLiteralExpression replacement = (PsiLiteralExpression) JavaPsiFacade.getElementFactory(project)
            .createExpressionFromText(newValue, element);
        CodeStyleManager.getInstance(project).performActionWithFormatterDisabled((Runnable) () -> psiLiteralExpression.replace(replacement));
        invokeAutoCompleteIfPossible(project, offSetForCaret, file);
      }
    }
  }

  /**
   * The caret is moved first so completion runs at that offset. For example, if a string literal
   * starts at offset 100, passing 101 puts the caret just after its opening quote.
   */
  private static void invokeAutoCompleteIfPossible(@NotNull Project project, int positionForCaret, PsiFile file) {
    final VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile != null) {
      final FileEditor fileEditor = FileEditorManager.getInstance(project).getSelectedEditor(virtualFile);
      final EditorEx editorEx = EditorUtil.getEditorEx(fileEditor);
      if (editorEx != null) {
        final CaretModel caretModel = editorEx.getCaretModel();
        caretModel.moveToOffset(positionForCaret);
        ApplicationUtil.showDialogAfterWriteAction(() -> new CodeCompletionHandlerBase(CompletionType.BASIC)
            .invokeCompletion(project, editorEx));
        final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
        psiDocumentManager.doPostponedOperationsAndUnblockDocument(editorEx.getDocument());
      }
    }
  }

  /**
   * Заменяет значение JSON-строки на {@code text} и затем выполняет отложенные операции над документом открытого файла.
   */
  public static void safeReplaceJsonStringLiteralValueWithText(@NotNull Project project, @Nullable PsiElement element, @NotNull String text) {
    // Null, invalid, read-only, or non-string elements are ignored, and unlike the clearing
    // variants, no completion is started.
    if (element != null && element.isValid() && element.isWritable()) {
      if (element instanceof JsonStringLiteral) {
        final JsonStringLiteral replacedJsonStringLiteral = new JsonElementGenerator(project).createStringLiteral(text);
        final AtomicReference<PsiElement> replaced = new AtomicReference<>();
        CodeStyleManager.getInstance(project)
            .performActionWithFormatterDisabled((Runnable) () -> replaced.set(element.replace(replacedJsonStringLiteral)));
        safeDoPostponedOperationsIfPossible(project, replaced.get());
      }
    }
  }

  /**
   * The element's type is not checked, so any valid, writable element is replaced by a boolean
   * literal.
   */
  public static void safeReplaceJsonBooleanLiteralValueWithText(@NotNull Project project, @Nullable PsiElement element,
                                                                @NotNull Boolean value) {
    if (element != null && element.isValid() && element.isWritable()) {
      final PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);
      // The boolean literal is made by parsing the text true or false as a throwaway JSON file and
      // taking the first boolean literal in it. If none is found, nothing changes.
      final PsiFile booleanFile = psiFileFactory.createFileFromText(JsonLanguage.INSTANCE, value.toString());
      final JsonBooleanLiteral replacementValue = PsiTreeUtil.findChildOfType(booleanFile, JsonBooleanLiteral.class);
      if (replacementValue != null) {
        final AtomicReference<PsiElement> replaced = new AtomicReference<>();
        CodeStyleManager.getInstance(project)
            .performActionWithFormatterDisabled((Runnable) () -> replaced.set(element.replace(replacementValue)));
        safeDoPostponedOperationsIfPossible(project, replaced.get());
      }
    }
  }

  /**
   * Unblocks the document so it can be edited directly again. The element must be non-null and
   * have a containing file, since neither is checked.
   */
  public static void safeDoPostponedOperationsIfPossible(@NotNull Project project, PsiElement element) {
    final VirtualFile virtualFile = element.getContainingFile().getVirtualFile();
    if (virtualFile != null) {
      // отложенные операции выполняются только если файл открыт в редакторе
      final FileEditor fileEditor = FileEditorManager.getInstance(project).getSelectedEditor(virtualFile);
      final EditorEx editor = EditorUtil.getEditorEx(fileEditor);
      if (editor != null) {
        final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
        psiDocumentManager.doPostponedOperationsAndUnblockDocument(editor.getDocument());
      }
    }
  }

  /**
   * Rename-file quick fix whose display text can be overridden. A null text falls back to the
   * default message from the code insight bundle.
   */
  public static class RenameFileFixWithText extends RenameFileFix {

    private final String text;

    public RenameFileFixWithText(@NotNull String newFileName, @Nullable String text) {
      super(newFileName);
      this.text = text;
    }

    public @NotNull String getText() {
      return text != null ? text : CodeInsightBundle.message("rename.file.fix");
    }

  }
}
