// Stand-in for IntelliJ IDEA: the problem descriptor kept by the stand-in InspectionManager.
package standin.ide.ext;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class SimpleProblemDescriptor implements ProblemDescriptor {
  private final PsiElement startElement;
  private final PsiElement endElement;
  private final TextRange rangeInElement;
  private final String message;
  private final ProblemHighlightType highlightType;
  private final boolean onTheFly;
  private final LocalQuickFix[] fixes;

  public SimpleProblemDescriptor(@NotNull PsiElement startElement, @NotNull PsiElement endElement,
                                 @Nullable TextRange rangeInElement, @NotNull String message,
                                 @NotNull ProblemHighlightType highlightType, boolean onTheFly,
                                 LocalQuickFix @Nullable [] fixes) {
    this.startElement = startElement;
    this.endElement = endElement;
    this.rangeInElement = rangeInElement;
    this.message = message;
    this.highlightType = highlightType;
    this.onTheFly = onTheFly;
    List<LocalQuickFix> kept = new ArrayList<>();
    if (fixes != null) {
      for (LocalQuickFix fix : fixes) {
        if (fix != null) {
          kept.add(fix);
        }
      }
    }
    this.fixes = kept.toArray(LocalQuickFix.EMPTY_ARRAY);
  }

  @Override
  public PsiElement getPsiElement() {
    return startElement;
  }

  @Override
  public PsiElement getStartElement() {
    return startElement;
  }

  @Override
  public PsiElement getEndElement() {
    return endElement;
  }

  @Override
  public @Nullable TextRange getTextRangeInElement() {
    return rangeInElement;
  }

  /** The problem's range in its file: the given range inside the element, or start..end element. */
  public @Nullable TextRange getTextRangeInFile() {
    if (!startElement.isValid()) {
      return null;
    }
    TextRange start = startElement.getTextRange();
    if (start == null) {
      return null;
    }
    if (rangeInElement != null) {
      return rangeInElement.shiftRight(start.getStartOffset());
    }
    TextRange end = endElement.isValid() ? endElement.getTextRange() : null;
    return end == null ? start : new TextRange(start.getStartOffset(), Math.max(start.getEndOffset(), end.getEndOffset()));
  }

  @Override
  public int getLineNumber() {
    TextRange range = getTextRangeInFile();
    PsiFile file = startElement.isValid() ? startElement.getContainingFile() : null;
    if (range == null || file == null) {
      return -1;
    }
    Document document = null;
    try {
      document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
    } catch (RuntimeException ignored) {
      // no document manager: count lines in the text
    }
    if (document != null && range.getStartOffset() <= document.getTextLength()) {
      return document.getLineNumber(range.getStartOffset());
    }
    String text = file.getText();
    int line = 0;
    for (int i = 0; i < range.getStartOffset() && i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        line++;
      }
    }
    return line;
  }

  @Override
  public @NotNull ProblemHighlightType getHighlightType() {
    return highlightType;
  }

  /**
   * Always false in this stub, whereas descriptors in IntelliJ IDEA report the after-end-of-line
   * flag they were created with.
   */
  @Override
  public boolean isAfterEndOfLine() {
    return false;
  }

  public boolean isOnTheFly() {
    return onTheFly;
  }

  @Override
  public @NotNull String getDescriptionTemplate() {
    return message;
  }

  @Override
  public LocalQuickFix @NotNull [] getFixes() {
    return fixes.clone();
  }

  @Override
  public String toString() {
    TextRange range = getTextRangeInFile();
    PsiFile file = startElement.isValid() ? startElement.getContainingFile() : null;
    StringBuilder sb = new StringBuilder();
    sb.append(highlightType).append(' ');
    if (file != null) {
      sb.append(file.getName()).append(':').append(getLineNumber() + 1).append(' ');
    }
    if (range != null) {
      sb.append(range).append(' ');
      if (file != null && range.getEndOffset() <= file.getTextLength()) {
        sb.append('\'').append(range.substring(file.getText())).append("' ");
      }
    }
    sb.append(message);
    for (LocalQuickFix fix : fixes) {
      sb.append(" [fix: ").append(fix.getName()).append(']');
    }
    return sb.toString();
  }
}
