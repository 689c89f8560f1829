// Stand-in for IntelliJ IDEA: completion items for Java classes and fields, written from the plugin's calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.util.PsiUtil;
import org.jetbrains.annotations.NotNull;

public final class JavaLookupElementBuilder {
  private JavaLookupElementBuilder() {
  }

  /** The field's name, its icon, and its type as type text. */
  public static @NotNull LookupElementBuilder forField(@NotNull PsiField field) {
    return LookupElementBuilder.create(field, field.getName())
        .withIcon(LookupElementBuilder.iconOf(field))
        .withTypeText(field.getType().getPresentableText());
  }

  /** The class's simple name, its icon, and its package as grayed tail text. */
  public static @NotNull LookupElementBuilder forClass(@NotNull PsiClass psiClass) {
    String name = psiClass.getName() == null ? String.valueOf(psiClass.getQualifiedName()) : psiClass.getName();
    LookupElementBuilder builder = LookupElementBuilder.create(psiClass, name).withIcon(LookupElementBuilder.iconOf(psiClass));
    String packageName = PsiUtil.getPackageName(psiClass);
    if (packageName != null && !packageName.isEmpty()) {
      builder = builder.withTailText(" (" + packageName + ")", true);
    }
    return builder;
  }
}
