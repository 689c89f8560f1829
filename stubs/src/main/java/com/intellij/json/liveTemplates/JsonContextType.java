// Stand-in for IntelliJ IDEA: the "JSON" live-template context (true inside JSON files).
package com.intellij.json.liveTemplates;

import com.intellij.codeInsight.template.TemplateActionContext;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.json.JsonLanguage;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class JsonContextType extends TemplateContextType {
  public JsonContextType() {
    super("JSON", "JSON");
  }

  @Override
  public boolean isInContext(@NotNull TemplateActionContext templateActionContext) {
    PsiFile file = templateActionContext.getFile();
    return file != null && file.getLanguage().isKindOf(JsonLanguage.INSTANCE);
  }
}
