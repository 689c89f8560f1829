// Stand-in for IntelliJ IDEA: JSON array PSI.
package com.intellij.json.psi.impl;

import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public class JsonArrayImpl extends JsonValueImpl implements JsonArray {
  public JsonArrayImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull List<JsonValue> getValueList() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, JsonValue.class);
  }

  @Override
  public void accept(@NotNull JsonElementVisitor visitor) {
    visitor.visitArray(this);
  }
}
