// Stand-in for IntelliJ IDEA: JSON object PSI.
package com.intellij.json.psi.impl;

import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class JsonObjectImpl extends JsonValueImpl implements JsonObject {
  public JsonObjectImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull List<JsonProperty> getPropertyList() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, JsonProperty.class);
  }

  @Override
  public @Nullable JsonProperty findProperty(@NotNull String name) {
    for (JsonProperty property : getPropertyList()) {
      if (property.getName().equals(name)) return property;
    }
    return null;
  }

  @Override
  public void accept(@NotNull JsonElementVisitor visitor) {
    visitor.visitObject(this);
  }
}
