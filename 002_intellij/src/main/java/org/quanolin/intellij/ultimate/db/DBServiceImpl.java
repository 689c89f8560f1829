/*
 * Looks up a SQL file named after the given bc inside a module and turns the select list of its
 * last top-level select clause into a navigation target and a list of completions for a field
 * name. The entry method chains the file search, the clause extraction and the expression filter,
 * then streams the filtered expressions twice. Apart from the project kept for getInstance, no
 * state is shared.
 */
package org.quanolin.intellij.ultimate.db;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.sql.psi.SqlDefinition;
import com.intellij.sql.psi.SqlFile;
import com.intellij.sql.psi.SqlSelectClause;
import com.intellij.sql.psi.SqlTableExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.quanolin.intellij.community.db.DBService;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DBServiceImpl implements DBService {

  /**
   * Only getInstance reads this; the lookup methods use the project passed to them.
   */
  private final Project myProject;

  public DBServiceImpl(Project project) {
    myProject = project;
  }

  @Override
  public @NotNull Pair<Optional<? extends PsiNamedElement>, List<Pair<String, ? extends LookupElement>>> getLinkAndAutocompletionByFieldNameAndBcName(
      @NotNull String fieldName,
      @Nullable String bc,
      @NotNull Project project,
      @NotNull Module module
  ) {
    // A null bc gives an empty link and an empty immutable list.
    if (bc != null) {
      final Optional<SqlFile> anySQLBcFileByBc = getAnySQLBcFileByBc(bc, project, module);
      final SqlSelectClause selectClause = getSqlSelectClause(anySQLBcFileByBc);
      // Completions list every named definition regardless of fieldName, each paired with its name
      // and shown with its kind as grayed tail text.
      final List<Pair<String, ? extends LookupElement>> completions = selectClause != null
          ? validAutocompletions(fieldName, selectClause).filter(Objects::nonNull).map(e -> Pair.pair(e.getName(),
              LookupElementBuilder.createWithIcon(e).withTailText(e.getKind().getPresentableName(), true)
          )).collect(Collectors.toList())
          : new ArrayList<>();
      // A second stream is needed because the first is consumed; matching ignores case, so "ID"
      // finds "id", and the first such definition wins.
      final Optional<SqlDefinition> link = selectClause != null
          ? validAutocompletions(fieldName, selectClause).filter(e -> e.getName().equalsIgnoreCase(fieldName)).findFirst()
          : Optional.empty();
      return Pair.pair(link, completions);
    }
    return Pair.pair(Optional.empty(), List.of());
  }

  @Nullable
  public static SqlSelectClause getSqlSelectClause(@NotNull Optional<SqlFile> anySQLBcFileByBc) {
    if (anySQLBcFileByBc.isEmpty()) {
      return null;
    }
    final SqlFile sqlFile = anySQLBcFileByBc.get();
    ArrayList<SqlSelectClause> list = new ArrayList<>();
    PsiTreeUtil.processElements(sqlFile, e -> {
      if (e instanceof SqlSelectClause) {
        // ignore in subQueries
        if (PsiTreeUtil.getTopmostParentOfType(e, SqlTableExpression.class) == null) {
          list.add((SqlSelectClause) e);
        }
      }
      return true;
    });
    // With several kept clauses, the last one found by the walk is used.
    return !list.isEmpty() ? list.get(list.size() - 1) : null;
  }

  public @NotNull Stream<SqlDefinition> validAutocompletions(
      @NotNull String fieldName,
      @Nullable SqlSelectClause selectClause
  ) {
    if (selectClause == null) {
      // fieldName is not used by this method.
      return new ArrayList<SqlDefinition>().stream();
    }
    return selectClause.getExpressions()
        .stream()
        .filter(e -> e.getName() != null)
        .filter(SqlDefinition.class::isInstance)
        .map(SqlDefinition.class::cast);
  }

  public @NotNull Optional<SqlFile> getAnySQLBcFileByBc(
      @NotNull String bc,
      @NotNull Project project,
      @NotNull Module module
  ) {
    final GlobalSearchScope scp = GlobalSearchScope.moduleScope(module);
    // A bc of "orders" searches for "orders.sqlbc.sql"; findAny gives no fixed choice among
    // duplicates, and files that do not parse to a SqlFile are dropped.
    return FilenameIndex
        .getVirtualFilesByName(bc + ".sqlbc.sql", scp)
        .stream()
        .map(vf -> PsiManager.getInstance(project).findFile(vf))
        .filter(SqlFile.class::isInstance)
        .map(obj -> (SqlFile) obj)
        .findAny();
  }

  @Override
  public DBService getInstance() {
    // This returns the project's registered service, which need not be this object.
    return myProject.getService(DBServiceImpl.class);
  }

}
