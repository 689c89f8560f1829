// Stand-in for IntelliJ IDEA: JSON bare identifier PSI (lenient JSON).
package com.intellij.json.psi.impl;

import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonReferenceExpression;
import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

public class JsonReferenceExpressionImpl extends JsonValueImpl implements JsonReferenceExpression {
  public JsonReferenceExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull JsonElementVisitor visitor) {
    visitor.visitReferenceExpression(this);
  }
}
