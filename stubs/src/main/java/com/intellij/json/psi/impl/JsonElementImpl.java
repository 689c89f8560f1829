// Stand-in for IntelliJ IDEA: base of the JSON PSI implementations (visitor dispatch).
package com.intellij.json.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

public abstract class JsonElementImpl extends ASTWrapperPsiElement implements JsonElement {
  public JsonElementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JsonElementVisitor) {
      accept((JsonElementVisitor) visitor);
    } else {
      super.accept(visitor);
    }
  }

  public void accept(@NotNull JsonElementVisitor visitor) {
    visitor.visitElement(this);
  }

  @Override
  public String toString() {
    String name = getClass().getSimpleName();
    return name.endsWith("Impl") ? name.substring(0, name.length() - 4) : name;
  }
}
