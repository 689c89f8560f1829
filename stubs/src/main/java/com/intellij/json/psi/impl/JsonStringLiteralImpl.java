// Stand-in for IntelliJ IDEA: JSON string literal PSI, an injection host.
package com.intellij.json.psi.impl;

import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.LiteralTextEscaper;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.impl.source.tree.LeafElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public class JsonStringLiteralImpl extends JsonValueImpl implements JsonStringLiteral, PsiLanguageInjectionHost {
  public JsonStringLiteralImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull String getValue() {
    return JsonPsiImplUtils.getValue(this);
  }

  @Override
  public boolean isPropertyName() {
    return JsonPsiImplUtils.isPropertyName(this);
  }

  @Override
  public @NotNull List<Pair<TextRange, String>> getTextFragments() {
    return JsonPsiImplUtils.getTextFragments(this);
  }

  @Override
  public boolean isValidHost() {
    return true;
  }

  /** Replaces the string token's text (quotes included) in place. */
  @Override
  public PsiLanguageInjectionHost updateText(@NotNull String text) {
    ASTNode token = getNode().getFirstChildNode();
    ((LeafElement) token).replaceWithText(text);
    return this;
  }

  @Override
  public @NotNull LiteralTextEscaper<? extends PsiLanguageInjectionHost> createLiteralTextEscaper() {
    return new JsonStringLiteralEscaper(this);
  }

  @Override
  public void accept(@NotNull JsonElementVisitor visitor) {
    visitor.visitStringLiteral(this);
  }
}
