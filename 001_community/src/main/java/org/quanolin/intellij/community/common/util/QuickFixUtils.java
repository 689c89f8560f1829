/*
 * Editing helpers and quick fixes that replace JSON or Java literals in PSI, then let the user
 * keep working in the open editor. Literal edits run with the formatter disabled. Most of them
 * then look up the selected text editor for the file, push pending PSI changes into its document,
 * and some start basic code completion there once the current write action has ended. When the
 * file has no virtual file or no selected text editor, the tree edit still happens but the editor
 * steps are skipped.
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
import com.intellij.json.psi.JsonNullLiteral;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.application.ex.ApplicationUtil;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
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
	 * Flushes pending PSI changes to the editor first, then deletes the backing file inside a
	 * write action, with the element passed as the delete requestor. Files with no virtual file
	 * (in-memory PSI) are left alone, and an IOException from the delete is caught and the method
	 * simply returns.
	 */
	public static void safeDeleteFileIfPossible(@NotNull Project project, PsiElement element) {
		PsiFile containingFile = element.getContainingFile();
		VirtualFile virtualFile = containingFile.getVirtualFile();
		if (virtualFile == null) {
			return;
		}
		try {
			QuickFixUtils.safeDoPostponedOperationsIfPossible(project, element);
			WriteAction.run(() -> virtualFile.delete(element));
		} catch (IOException ignored) {
		}
	}

	public static void clearJavaLiteralValueAndInvokeAutoCompleteIfPossible(
			@NotNull Project project,
			PsiElement element
	) {
		// Invalid or read-only elements are skipped, and so is any element that is not a literal
		// expression.
		if (!element.isValid() || !element.isWritable()) {
			return;
		}
		if (element instanceof PsiLiteralExpression psiLiteralExpression) {
			PsiElementFactory elementFactory = JavaPsiFacade.getElementFactory(project);
			// The element is passed as context so the new empty string literal is resolved in the
			// same place as the old one.
			PsiLiteralExpression dummyLiteralExpression =
					(PsiLiteralExpression) elementFactory.createExpressionFromText("\"\"", element);
			// The lambda cannot assign a local variable, so the reference carries out the element
			// that replace puts into the tree. The dummy itself is not inserted, and completion
			// must target the inserted element.
			AtomicReference<PsiElement> replace = new AtomicReference<>();
			CodeStyleManager.getInstance(project).performActionWithFormatterDisabled(
					(Runnable) () -> replace.set(psiLiteralExpression.replace(dummyLiteralExpression))
			);
			safeInvokeAutocompleteAndDoPostponedOperations(project, replace.get());
		}
	}

	public static void clearJsonStringLiteralValueAndInvokeAutoCompliteIfPossible(
			@NotNull Project project,
			PsiElement element
	) {
		// Works the same way as the Java variant, but builds the empty string with the JSON
		// generator and acts only on JSON string literals.
		if (!element.isValid() || !element.isWritable()) {
			return;
		}
		if (element instanceof JsonStringLiteral) {
			JsonElementGenerator elementGenerator =
					new JsonElementGenerator(project);
			JsonStringLiteral dummyStringLiteralExpression =
					elementGenerator.createStringLiteral("");
			AtomicReference<PsiElement> replace = new AtomicReference<>();
			CodeStyleManager.getInstance(project).performActionWithFormatterDisabled(
					(Runnable) () -> replace.set(element.replace(dummyStringLiteralExpression))
			);
			safeInvokeAutocompleteAndDoPostponedOperations(project, replace.get());
		}
	}

	public static void changeNullToEmptyJsonStringLiteralValueAndInvokeAutoCompliteIfPossible(
			@NotNull Project project,
			PsiElement element
	) {
		if (!element.isValid() || !element.isWritable()) {
			return;
		}
		// A JSON null is swapped for "" and the caret is then moved one step right before
		// completion, unlike the string variant.
		if (element instanceof JsonNullLiteral) {
			JsonElementGenerator elementGenerator =
					new JsonElementGenerator(project);
			JsonStringLiteral dummyStringLiteralExpression =
					elementGenerator.createStringLiteral("");
			AtomicReference<PsiElement> replace = new AtomicReference<>();
			CodeStyleManager.getInstance(project).performActionWithFormatterDisabled(
					(Runnable) () -> replace.set(element.replace(dummyStringLiteralExpression))
			);
			safeInvokeAutocompleteAndDoPostponedOperationsWithMoveCaretRight(project, replace.get());
		}
	}

	/**
	 * A null element ends the call without doing anything. This happens when no replacement was
	 * made.
	 */
	public static void safeInvokeAutocompleteAndDoPostponedOperationsWithMoveCaretRight(
			@NotNull Project project,
			@Nullable PsiElement element) {
		if (element == null) {
			return;
		}
		VirtualFile virtualFile = element.getContainingFile().getVirtualFile();
		if (virtualFile == null) {
			return;
		}
		FileEditor fileEditor = FileEditorManager.getInstance(project).getSelectedEditor(virtualFile);
		EditorEx editor = EditorUtil.getEditorEx(fileEditor);
		if (editor == null) {
			return;
		}
		// The caret moves before completion is scheduled, so completion starts from the shifted
		// position.
		moveCaretRight(editor);
		// The completion call is deferred until any running write action ends. The
		// postponed-operations call below runs right away.
		ApplicationUtil.showDialogAfterWriteAction(
				() -> new CodeCompletionHandlerBase(CompletionType.BASIC).invokeCompletion(project, editor)
		);
		// Commits PSI-side changes into the document and unblocks it. Without this, the document
		// stays locked for direct editing after the PSI replace.
		PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
	}

	private static void moveCaretRight(@NotNull Editor editor) {
		CaretModel caretModel = editor.getCaretModel();
		int offset = caretModel.getOffset();
		int documentLength = editor.getDocument().getTextLength();
		// The guard keeps the caret inside the document. For example, with length 10 an offset of
		// 4 moves to 5, and an offset of 10 stays at 10.
		if (offset < documentLength) {
			caretModel.moveToOffset(offset + 1);
		}
	}

	public static void safeInvokeAutocompleteAndDoPostponedOperations(
			@NotNull Project project,
			@Nullable PsiElement element) {
		if (element == null) {
			return;
		}
		VirtualFile virtualFile = element.getContainingFile().getVirtualFile();
		if (virtualFile == null) {
			return;
		}
		FileEditor fileEditor = FileEditorManager.getInstance(project).getSelectedEditor(virtualFile);
		EditorEx editor = EditorUtil.getEditorEx(fileEditor);
		if (editor == null) {
			return;
		}
		ApplicationUtil.showDialogAfterWriteAction(
				() -> new CodeCompletionHandlerBase(CompletionType.BASIC).invokeCompletion(project, editor)
		);
		PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
	}

	/**
	 * newStringValue must parse as a Java literal, because the cast below depends on it.
	 * offSetForCaret is an absolute offset in the given file's document, and that file, not the
	 * element's own file, decides which editor receives the caret and completion.
	 */
	public static void changeJavaLiteralValueAndInvokeAutoCompleteIfPossible(
			@NotNull Project project,
			PsiElement element,
			String newStringValue,
			int offSetForCaret,
			PsiFile file
	) {
		if (!element.isValid() || !element.isWritable()) {
			return;
		}
		if (element instanceof PsiLiteralExpression psiLiteralExpression) {
			PsiElementFactory elementFactory = JavaPsiFacade.getElementFactory(project);
			PsiLiteralExpression dummyLiteralExpression =
					(PsiLiteralExpression) elementFactory.createExpressionFromText(newStringValue, element);
			CodeStyleManager.getInstance(project).performActionWithFormatterDisabled(
					(Runnable) () -> psiLiteralExpression.replace(dummyLiteralExpression)
			);
			invokeAutoCompleteIfPossible(project, offSetForCaret, file);
		}
	}

	private static void invokeAutoCompleteIfPossible(
			@NotNull Project project,
			int offSetForCaret,
			PsiFile file
	) {
		VirtualFile virtualFile = file.getVirtualFile();
		if (virtualFile == null) {
			return;
		}
		FileEditor fileEditor = FileEditorManager.getInstance(project).getSelectedEditor(virtualFile);
		EditorEx editorEx = EditorUtil.getEditorEx(fileEditor);
		if (editorEx == null) {
			return;
		}
		CaretModel caretModel = editorEx.getCaretModel();
		// The caret is placed before completion starts, so completion uses this offset.
		caretModel.moveToOffset(offSetForCaret);
		ApplicationUtil.showDialogAfterWriteAction(
				() -> new CodeCompletionHandlerBase(CompletionType.BASIC).invokeCompletion(project, editorEx)
		);
		PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editorEx.getDocument());
	}

	public static void safeReplaceJsonStringLiteralValueWithText(
			@NotNull Project project,
			@Nullable PsiElement element,
			@NotNull String text
	) {
		// All four checks run in order, so a null element returns before any method is called on
		// it.
		if (element == null
				|| !element.isValid()
				|| !element.isWritable()
				|| !(element instanceof JsonStringLiteral)) {
			return;
		}
		JsonElementGenerator elementGenerator =
				new JsonElementGenerator(project);
		JsonStringLiteral newJsonStringLiteralElement = elementGenerator.createStringLiteral(text);
		// The file is read before replace because the old element leaves the tree and can no
		// longer report its file.
		PsiFile containingFile = element.getContainingFile();
		CodeStyleManager.getInstance(project).performActionWithFormatterDisabled(
				(Runnable) () -> element.replace(newJsonStringLiteralElement)
		);
		safeDoPostponedOperationsIfPossible(project, containingFile);
	}

	public static void safeReplaceJsonBooleanLiteralValueWithText(
			@NotNull Project project,
			@Nullable PsiElement element,
			@NotNull Boolean value
	) {
		if (element == null || !element.isValid() || !element.isWritable()) {
			return;
		}
		// Parsing a tiny JSON file holding "true" or "false" yields a boolean literal node to copy
		// in. If none is found, nothing changes. The target element's type is not checked, so any
		// valid, writable element is replaced.
		PsiFileFactory fileFactory = PsiFileFactory.getInstance(project);
		PsiFile booleanFile = fileFactory.createFileFromText(
				JsonLanguage.INSTANCE, value.toString()
		);
		JsonBooleanLiteral newJsonBooleanElement = PsiTreeUtil.findChildOfType(booleanFile,
				JsonBooleanLiteral.class);
		if (newJsonBooleanElement != null) {
			PsiFile containingFile = element.getContainingFile();
			CodeStyleManager.getInstance(project).performActionWithFormatterDisabled(
					(Runnable) () -> element.replace(newJsonBooleanElement)
			);
			safeDoPostponedOperationsIfPossible(project, containingFile);
		}
	}

	public static void safeDoPostponedOperationsIfPossible(
			@NotNull Project project,
			PsiElement element
	) {
		// Does nothing unless the file has a virtual file and a selected text editor. It only
		// commits PSI changes to the document and never starts completion.
		VirtualFile virtualFile = element.getContainingFile().getVirtualFile();
		if (virtualFile == null) {
			return;
		}
		FileEditor fileEditor = FileEditorManager.getInstance(project).getSelectedEditor(virtualFile);
		EditorEx editor = EditorUtil.getEditorEx(fileEditor);
		if (editor == null) {
			return;
		}
		PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
	}

	public static class RenameFileFixWithText extends RenameFileFix {

		private final String text;

		/**
		 * A null text makes getText fall back to the platform's standard rename-file message.
		 */
		public RenameFileFixWithText(@NotNull String newFileName, @Nullable String text) {
			super(newFileName);
			this.text = text;
		}

		@Override
		public @NotNull String getText() {
			return
					text != null
							? text : CodeInsightBundle.message("rename.file.fix");
		}
	}

	/**
	 * Quick fix that empties a Java literal and opens completion. It is excluded from batch mode
	 * because it drives the editor, and it uses msg for both its name and its family name.
	 */
	public record ClearJavaPsiLiteralValueAndCallAutocompletionFix(String msg, PsiElement element) implements LocalQuickFix {

		@Override
		public boolean availableInBatchMode() {
			return false;
		}

		@Override
		public @NotNull String getName() {
			return msg;
		}

		@Override
		public @IntentionFamilyName @NotNull String getFamilyName() {
			return msg;
		}

		@Override
		public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
			// Acts on the element taken from the problem descriptor.
			QuickFixUtils.clearJavaLiteralValueAndInvokeAutoCompleteIfPossible(project, descriptor.getPsiElement());
		}

	}

	public record ClearJsonPsiLiteralValueAndCallAutocompletionFix(String msg, PsiElement element) implements LocalQuickFix {

		@Override
		public boolean availableInBatchMode() {
			return false;
		}

		@Override
		public @NotNull String getName() {
			return msg;
		}

		@Override
		public @IntentionFamilyName @NotNull String getFamilyName() {
			return msg;
		}

		@Override
		public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
			// Acts on the element stored in the record. The descriptor's element is not consulted.
			QuickFixUtils.clearJsonStringLiteralValueAndInvokeAutoCompliteIfPossible(project, element);
		}

	}

}
