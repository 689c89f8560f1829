// Stand-in for IntelliJ IDEA: TreeClassChooserFactory (creates class choosers), written from the plugin's calls.
package com.intellij.ide.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TreeClassChooserFactory {
  public static TreeClassChooserFactory getInstance(@NotNull Project project) {
    return project.getService(TreeClassChooserFactory.class);
  }

  /** A chooser of the inheritors of base in scope (base too if acceptsSelf, inner classes if acceptInner) that meet the condition. */
  public abstract @NotNull TreeClassChooser createInheritanceClassChooser(String title, GlobalSearchScope classScope, PsiClass base,
                                                                          boolean acceptsSelf, boolean acceptInner,
                                                                          @Nullable Condition<? super PsiClass> additionalCondition);

  public abstract @NotNull TreeClassChooser createProjectScopeChooser(String title);
}
