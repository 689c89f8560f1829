// Stand-in for IntelliJ IDEA: base of JSON values; references come from the registered reference providers.
package com.intellij.json.psi.impl;

import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import org.jetbrains.annotations.NotNull;

public abstract class JsonValueImpl extends JsonElementImpl implements JsonValue {
  public JsonValueImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public PsiReference @NotNull [] getReferences() {
    // Without an application or registry service this stub returns no references, whereas IntelliJ
    // always asks the registry.
    if (ApplicationManager.getApplication() == null
        || ApplicationManager.getApplication().getService(ReferenceProvidersRegistry.class) == null) {
      return PsiReference.EMPTY_ARRAY;
    }
    return ReferenceProvidersRegistry.getReferencesFromProviders(this);
  }
}
