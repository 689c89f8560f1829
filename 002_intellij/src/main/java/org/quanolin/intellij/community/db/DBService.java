/*
 * Declares a lookup keyed by a field name and an optional bc name within a project module. The
 * lookup returns a pair: an optional named element that the field resolves to, and a list of
 * completion entries, each one a string paired with its lookup element.
 */
package org.quanolin.intellij.community.db;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiNamedElement;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DBService {

  DBService getInstance();

  @NotNull
  Pair<Optional<? extends PsiNamedElement>, List<Pair<String, ? extends LookupElement>>> getLinkAndAutocompletionByFieldNameAndBcName(
      @NotNull String fieldName,
      @Nullable String bcName,
      @NotNull Project project,
      @NotNull Module module);
}
