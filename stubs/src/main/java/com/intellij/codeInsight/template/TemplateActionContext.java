// Stand-in for IntelliJ IDEA: file, editor and range a template action works on, written from the plugin's calls.
package com.intellij.codeInsight.template;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public final class TemplateActionContext {
    private final PsiFile file;
    private final Editor editor;
    private final int startOffset;
    private final int endOffset;
    private final boolean surrounding;

    private TemplateActionContext(PsiFile file, @Nullable Editor editor, int startOffset, int endOffset, boolean surrounding) {
        this.file = file;
        this.editor = editor;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.surrounding = surrounding;
    }

    public static TemplateActionContext create(PsiFile file, @Nullable Editor editor, int startOffset, int endOffset, boolean surrounding) {
        return new TemplateActionContext(file, editor, startOffset, endOffset, surrounding);
    }

    public static TemplateActionContext expanding(PsiFile file, int offset) {
        return new TemplateActionContext(file, null, offset, offset, false);
    }

    public static TemplateActionContext expanding(PsiFile file, Editor editor) {
        int offset = editor.getCaretModel().getOffset();
        return new TemplateActionContext(file, editor, offset, offset, false);
    }

    public PsiFile getFile() {
        return file;
    }

    public @Nullable Editor getEditor() {
        return editor;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public boolean isSurrounding() {
        return surrounding;
    }
}
