// Stand-in for IntelliJ IDEA: decodes a JSON string literal's escapes for injected text, keeping offsets.
package com.intellij.json.psi.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.LiteralTextEscaper;
import com.intellij.psi.PsiLanguageInjectionHost;
import org.jetbrains.annotations.NotNull;

public class JsonStringLiteralEscaper<T extends PsiLanguageInjectionHost> extends LiteralTextEscaper<T> {
  private int[] offsets;
  private int decodedLength;

  public JsonStringLiteralEscaper(@NotNull T host) {
    super(host);
  }

  @Override
  public boolean decode(@NotNull TextRange rangeInsideHost, @NotNull StringBuilder outChars) {
    String sub = rangeInsideHost.substring(myHost.getText());
    offsets = new int[sub.length() + 1];
    int before = outChars.length();
    boolean ok = JsonPsiImplUtils.decode(sub, outChars, offsets);
    decodedLength = outChars.length() - before;
    return ok;
  }

  @Override
  public int getOffsetInHost(int offsetInDecoded, @NotNull TextRange rangeInsideHost) {
    if (offsets == null || offsetInDecoded < 0 || offsetInDecoded > decodedLength) return -1;
    return Math.min(offsets[offsetInDecoded] + rangeInsideHost.getStartOffset(), rangeInsideHost.getEndOffset());
  }

  @Override
  public @NotNull TextRange getRelevantTextRange() {
    return JsonPsiImplUtils.contentRange(myHost.getText());
  }

  @Override
  public boolean isOneLine() {
    return true;
  }
}
