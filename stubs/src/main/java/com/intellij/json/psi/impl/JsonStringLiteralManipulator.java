// Stand-in for IntelliJ IDEA: element manipulator of JSON string literals (edits the text between the quotes).
package com.intellij.json.psi.impl;

import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.AbstractElementManipulator;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

public class JsonStringLiteralManipulator extends AbstractElementManipulator<JsonStringLiteral> {

  @Override
  public JsonStringLiteral handleContentChange(@NotNull JsonStringLiteral element, @NotNull TextRange range, String newContent)
      throws IncorrectOperationException {
    String text = element.getText();
    TextRange content = getRangeInElement(element);
    if (!content.contains(range)) {
      throw new IncorrectOperationException("Range " + range + " is outside the string content of " + text);
    }
    char quote = text.isEmpty() ? '"' : text.charAt(0);
    String closing = content.getEndOffset() < text.length() ? text.substring(content.getEndOffset()) : String.valueOf(quote);
    String newText = text.substring(0, range.getStartOffset())
        + JsonPsiImplUtils.escape(newContent, quote)
        + text.substring(range.getEndOffset(), content.getEndOffset())
        + closing;
    ((JsonStringLiteralImpl) element).updateText(newText);
    return element;
  }

  @Override
  public @NotNull TextRange getRangeInElement(@NotNull JsonStringLiteral element) {
    return JsonPsiImplUtils.contentRange(element.getText());
  }
}
