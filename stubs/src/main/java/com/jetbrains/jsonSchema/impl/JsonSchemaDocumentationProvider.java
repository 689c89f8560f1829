// Stand-in for IntelliJ IDEA: JSON-schema documentation; the stand-in knows no JSON schemas, so there is no doc.
package com.jetbrains.jsonSchema.impl;

import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class JsonSchemaDocumentationProvider implements DocumentationProvider {
  public JsonSchemaDocumentationProvider() {
  }

  /** No schema is mapped to any file in the stand-in, so the IDE would show no schema documentation. */
  @Override
  public @Nullable @Nls String generateDoc(PsiElement element, @Nullable PsiElement originalElement) {
    return null;
  }
}
