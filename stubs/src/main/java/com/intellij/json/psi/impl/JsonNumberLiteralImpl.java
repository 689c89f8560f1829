// Stand-in for IntelliJ IDEA: JSON number literal PSI.
package com.intellij.json.psi.impl;

import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonNumberLiteral;
import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

public class JsonNumberLiteralImpl extends JsonValueImpl implements JsonNumberLiteral {
  public JsonNumberLiteralImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public double getValue() {
    return JsonPsiImplUtils.getValue(this);
  }

  @Override
  public void accept(@NotNull JsonElementVisitor visitor) {
    visitor.visitNumberLiteral(this);
  }
}
