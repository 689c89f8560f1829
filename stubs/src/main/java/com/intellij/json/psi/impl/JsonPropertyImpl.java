// Stand-in for IntelliJ IDEA: JSON property PSI (a named element; renaming replaces the name literal).
package com.intellij.json.psi.impl;

import com.intellij.json.psi.*;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsonPropertyImpl extends JsonElementImpl implements JsonProperty {
  public JsonPropertyImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull String getName() {
    JsonValue name = getNameElement();
    return name instanceof JsonStringLiteral ? ((JsonStringLiteral) name).getValue() : name.getText();
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    JsonElementGenerator generator = new JsonElementGenerator(getProject());
    getNameElement().replace(generator.createStringLiteral(StringUtil.unquoteString(name)));
    return this;
  }

  @Override
  public @NotNull JsonValue getNameElement() {
    return JsonPsiImplUtils.getNameElement(this);
  }

  @Override
  public @Nullable JsonValue getValue() {
    return JsonPsiImplUtils.getValue(this);
  }

  @Override
  public int getTextOffset() {
    return getNameElement().getTextOffset();
  }

  @Override
  public void accept(@NotNull JsonElementVisitor visitor) {
    visitor.visitProperty(this);
  }
}
