// Stand-in for IntelliJ IDEA: JSON boolean literal PSI.
package com.intellij.json.psi.impl;

import com.intellij.json.psi.JsonBooleanLiteral;
import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

public class JsonBooleanLiteralImpl extends JsonValueImpl implements JsonBooleanLiteral {
  public JsonBooleanLiteralImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public boolean getValue() {
    return JsonPsiImplUtils.getValue(this);
  }

  @Override
  public void accept(@NotNull JsonElementVisitor visitor) {
    visitor.visitBooleanLiteral(this);
  }
}
