// Stand-in for IntelliJ IDEA: JSON PSI visitor, written from the plugin's calls.
package com.intellij.json.psi;

import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

public class JsonElementVisitor extends PsiElementVisitor {
  public void visitArray(@NotNull JsonArray o) {
    visitContainer(o);
  }

  public void visitBooleanLiteral(@NotNull JsonBooleanLiteral o) {
    visitLiteral(o);
  }

  public void visitContainer(@NotNull JsonContainer o) {
    visitValue(o);
  }

  public void visitLiteral(@NotNull JsonLiteral o) {
    visitValue(o);
  }

  public void visitNullLiteral(@NotNull JsonNullLiteral o) {
    visitLiteral(o);
  }

  public void visitNumberLiteral(@NotNull JsonNumberLiteral o) {
    visitLiteral(o);
  }

  public void visitObject(@NotNull JsonObject o) {
    visitContainer(o);
  }

  public void visitProperty(@NotNull JsonProperty o) {
    visitElement(o);
  }

  public void visitReferenceExpression(@NotNull JsonReferenceExpression o) {
    visitValue(o);
  }

  public void visitStringLiteral(@NotNull JsonStringLiteral o) {
    visitLiteral(o);
  }

  public void visitValue(@NotNull JsonValue o) {
    visitElement(o);
  }

  public void visitElement(@NotNull JsonElement o) {
    super.visitElement(o);
  }
}
