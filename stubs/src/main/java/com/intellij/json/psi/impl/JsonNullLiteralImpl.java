// Stand-in for IntelliJ IDEA: JSON null literal PSI.
package com.intellij.json.psi.impl;

import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonNullLiteral;
import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

public class JsonNullLiteralImpl extends JsonValueImpl implements JsonNullLiteral {
  public JsonNullLiteralImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull JsonElementVisitor visitor) {
    visitor.visitNullLiteral(this);
  }
}
