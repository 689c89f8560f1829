// Stand-in for IntelliJ IDEA: the code style manager. There is no formatter: reformat leaves the text as it is.
package standin.ide;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.Indent;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ThrowableRunnable;

import java.util.Collection;

public class StandInCodeStyleManager extends CodeStyleManager {
    private final Project project;

    public StandInCodeStyleManager(Project project) {
        this.project = project;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public PsiElement reformat(PsiElement element) throws IncorrectOperationException {
        return element;
    }

    @Override
    public PsiElement reformat(PsiElement element, boolean canChangeWhiteSpacesOnly) throws IncorrectOperationException {
        return element;
    }

    @Override
    public PsiElement reformatRange(PsiElement element, int startOffset, int endOffset) throws IncorrectOperationException {
        return element;
    }

    @Override
    public PsiElement reformatRange(PsiElement element, int startOffset, int endOffset, boolean canChangeWhiteSpacesOnly) throws IncorrectOperationException {
        return element;
    }

    @Override
    public void reformatText(PsiFile file, int startOffset, int endOffset) throws IncorrectOperationException {
    }

    @Override
    public void reformatText(PsiFile file, Collection<? extends TextRange> ranges) throws IncorrectOperationException {
    }

    @Override
    public void adjustLineIndent(PsiFile file, TextRange rangeToAdjust) throws IncorrectOperationException {
    }

    /**
     * In IntelliJ IDEA this re-indents the line at the offset and returns the caret offset shifted
     * by that change; here the text is left as it is and the offset comes back unchanged, which
     * also holds for the Document overload below.
     */
    @Override
    public int adjustLineIndent(PsiFile file, int offset) throws IncorrectOperationException {
        return offset;
    }

    @Override
    public int adjustLineIndent(Document document, int offset) {
        return offset;
    }

    /**
     * Always false in this stub, while IntelliJ IDEA asks the formatter whether the line at the
     * offset takes an indent.
     */
    @Override
    public boolean isLineToBeIndented(PsiFile file, int offset) {
        return false;
    }

    @Override
    public String getLineIndent(PsiFile file, int offset) {
        return lineIndent(file.getText(), offset);
    }

    @Override
    public String getLineIndent(Document document, int offset) {
        return lineIndent(document.getText(), offset);
    }

    private static String lineIndent(String text, int offset) {
        int start = Math.min(offset, text.length());
        while (start > 0 && text.charAt(start - 1) != '\n') start--;
        int end = start;
        while (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\t')) end++;
        return text.substring(start, end);
    }

    /**
     * The fileType argument is ignored and a tab always counts as four spaces, where IntelliJ IDEA
     * takes the tab size from the code style settings for that file type.
     */
    @Override
    public Indent getIndent(String text, FileType fileType) {
        return new SpaceIndent(text == null ? 0 : text.replace("\t", "    ").length());
    }

    /**
     * Only spaces are written, whatever the file type, where IntelliJ IDEA may fill with tabs when
     * the settings ask for them.
     */
    @Override
    public String fillIndent(Indent indent, FileType fileType) {
        return " ".repeat(((SpaceIndent) indent).spaces);
    }

    @Override
    public Indent zeroIndent() {
        return new SpaceIndent(0);
    }

    @Override
    public void reformatNewlyAddedElement(ASTNode block, ASTNode addedElement) throws IncorrectOperationException {
        lineBreaksAround(block, addedElement);
    }
    // (the core never calls reformatNewlyAddedElement; StandInPomModel applies lineBreaksAround after each change)

    /**
     * The only formatting done: an added import, class member or statement gets its own line,
     * indented one step (4 spaces) deeper than the line of the block holding it.
     */
    static void lineBreaksAround(ASTNode block, ASTNode added) {
        com.intellij.psi.PsiElement psi = added.getPsi();
        boolean isImport = psi instanceof com.intellij.psi.PsiImportStatementBase;
        boolean isMember = psi instanceof com.intellij.psi.PsiMember && block.getPsi() instanceof com.intellij.psi.PsiClass;
        boolean isStatement = psi instanceof com.intellij.psi.PsiStatement && block.getPsi() instanceof com.intellij.psi.PsiCodeBlock;
        if (!isImport && !isMember && !isStatement) return;
        PsiFile file = block.getPsi().getContainingFile();
        int base = isImport ? 0 : new LineIndentHelper().getIndent(file, block) + 4;
        String indent = " ".repeat(base);
        ASTNode prev = added.getTreePrev();
        String before = "\n" + (psi instanceof com.intellij.psi.PsiMethod ? "\n" : "") + indent;
        if (prev != null && !(isImport && prev.getElementType() == com.intellij.psi.JavaTokenType.LBRACE)) {
            if (prev.getPsi() instanceof com.intellij.psi.PsiWhiteSpace) {
                long lines = prev.getText().chars().filter(c -> c == '\n').count();
                String wanted = "\n".repeat((int) Math.max(lines, before.length() - indent.length())) + indent;
                if (!prev.getText().equals(wanted)) block.replaceChild(prev, com.intellij.lang.ASTFactory.whitespace(wanted));
            } else if (!isImport || prev.getPsi() instanceof com.intellij.psi.PsiImportStatementBase) {
                block.addChild(com.intellij.lang.ASTFactory.whitespace(before), added);
            }
        }
        ASTNode next = added.getTreeNext();
        if (next != null && !(next.getPsi() instanceof com.intellij.psi.PsiWhiteSpace)) {
            boolean closing = next.getElementType() == com.intellij.psi.JavaTokenType.RBRACE;
            String after = "\n" + (closing ? " ".repeat(Math.max(0, base - 4)) : indent);
            block.addChild(com.intellij.lang.ASTFactory.whitespace(after), next);
        }
    }

    @Override
    public boolean isSequentialProcessingAllowed() {
        return true;
    }

    @Override
    public void performActionWithFormatterDisabled(Runnable r) {
        r.run();
    }

    @Override
    public <T extends Throwable> void performActionWithFormatterDisabled(ThrowableRunnable<T> r) throws T {
        r.run();
    }

    @Override
    public <T> T performActionWithFormatterDisabled(Computable<T> r) {
        return r.compute();
    }

    /**
     * IntelliJ IDEA reformats the file once its code style settings are ready; here the call goes
     * to reformat, which changes nothing.
     */
    @Override
    public void scheduleReformatWhenSettingsComputed(PsiFile file) {
        reformat(file);
    }

    /** The core's IndentHelper: the indentation (in columns) of the line a node starts on. */
    public static final class LineIndentHelper extends com.intellij.psi.impl.source.codeStyle.IndentHelper {
        @Override
        public int getIndent(PsiFile file, ASTNode node) {
            return getIndent(file, node, false);
        }

        @Override
        public int getIndent(PsiFile file, ASTNode node, boolean includeNonSpace) {
            ASTNode root = node;
            while (root.getTreeParent() != null) root = root.getTreeParent();
            String text = root.getText();
            int offset = Math.min(node.getStartOffset(), text.length());
            int start = offset;
            while (start > 0 && text.charAt(start - 1) != '\n') start--;
            int col = 0;
            for (int i = start; i < offset; i++) {
                char c = text.charAt(i);
                if (c == ' ') col++;
                else if (c == '\t') col += 4;
                else if (includeNonSpace) col++;
                else break;
            }
            return col;
        }
    }

    private static final class SpaceIndent implements Indent {
        final int spaces;

        SpaceIndent(int spaces) {
            this.spaces = Math.max(0, spaces);
        }

        @Override
        public boolean isGreaterThan(Indent indent) {
            return spaces > ((SpaceIndent) indent).spaces;
        }

        @Override
        public Indent min(Indent anotherIndent) {
            return isGreaterThan(anotherIndent) ? anotherIndent : this;
        }

        @Override
        public Indent max(Indent anotherIndent) {
            return isGreaterThan(anotherIndent) ? this : anotherIndent;
        }

        @Override
        public Indent add(Indent indent) {
            return new SpaceIndent(spaces + ((SpaceIndent) indent).spaces);
        }

        @Override
        public Indent subtract(Indent indent) {
            return new SpaceIndent(spaces - ((SpaceIndent) indent).spaces);
        }

        @Override
        public boolean isZero() {
            return spaces == 0;
        }
    }
}
