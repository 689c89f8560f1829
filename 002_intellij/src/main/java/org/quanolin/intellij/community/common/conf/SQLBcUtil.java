/*
 * Finds the module's ".sqlbc.json" files and reads each one's top-level "name" string. It turns
 * that string into an injected named element, which is then used to resolve a name or offer
 * completion items. Two cached layers sit in the call chain: getAllSQLBcInjectedNames caches the
 * elements and calls getAllSQLBc, which caches the file set separately. Each cache has its own
 * invalidation trigger. Field-level link and completion lookup is left to the project's DBService
 * when one is registered.
 */
package org.quanolin.intellij.community.common.conf;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.quanolin.intellij.community.common.util.Common;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.quanolin.intellij.community.common.util.SearchScopeUtil;
import org.quanolin.intellij.community.db.DBService;
import org.quanolin.intellij.community.injection.SimpleLangToMetaFilesValueInjector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"UnstableApiUsage"})
public class SQLBcUtil {

    // File suffix that marks these config files; the name-reference pattern below is built with
    // it.
    public static final String SQL_BC_JSON = ".sqlbc.json";
    // Single-segment path, so getName() returns "name"; the null third argument means no array
    // item type.
    public static final JsonTag<JsonStringLiteral> NAME =
            new JsonTag<>("name", JsonStringLiteral.class, null);
    // Matches JSON values of the "name" property in files identified by SQL_BC_JSON, built through
    // Common from the tag's last path segment.
    public static final PsiElementPattern.Capture<JsonValue> SQL_BC_NAME_REF_PATTERN = Common.createPropertyValuePattern(
            NAME.getName(), SQL_BC_JSON
    );

    // Passes a possibly null JSON value straight to the injector, which decides the resulting
    // element; the result may be null.
    @Nullable
    public static PsiNamedElement getSqlBcFileInjectedName(
            final @NotNull Project project,
            final @NotNull Module module,
            final @Nullable JsonValue nameInScreenFile) {
        return SimpleLangToMetaFilesValueInjector.getInjectedName(
                project, module, nameInScreenFile
        );
    }

    // Builds one pair per injected element, keyed by its name. Nulls are filtered out because
    // getAllSQLBcNoCache keeps whatever the injector returns. The builder's "true" argument shows
    // the type text greyed.
    @SuppressWarnings("DialogTitleCapitalization")
    @NotNull
    public static List<Pair<String, ? extends LookupElement>> getSQLBcAutocompletion(
            final @NotNull Project project,
            final @NotNull Module module) {
        return getAllSQLBcInjectedNames(project, module)
                .stream()
                .filter(Objects::nonNull)
                .map(e -> Pair.<String, LookupElement>pair(
                        e.getName(),
                        LookupElementBuilder
                                .create(e)
                                .withIcon(AllIcons.Providers.Postgresql)
                                .withTypeText("sql rest-endpoint", true)
                ))
                .collect(Collectors.toList());
    }

    // A null name returns empty without touching either cache. Matching is exact and
    // case-sensitive, and if several files share a name, findAny may return any of them.
    @NotNull
    public static Optional<PsiNamedElement> getSQLBc(
            final @Nullable String bc,
            final @NotNull Project project,
            final @NotNull Module module) {
        if (bc == null) {
            return Optional.empty();
        }

        return getAllSQLBcInjectedNames(project, module)
                .stream()
                .filter(bcPsi -> bcPsi != null && bc.equals(bcPsi.getName()))
                .findAny();
    }

    // Cached per module and recomputed only after a VFS structure change or a project root change.
    // Edits inside existing files do not invalidate this layer.
    public static Collection<VirtualFile> getAllSQLBc(
            final @NotNull Project project,
            final @NotNull Module module) {
        final var cachedValuesManager = CachedValuesManager.getManager(project);
        return cachedValuesManager
                .getCachedValue(module, () -> CachedValueProvider.Result.create(
                                getAllSQLBcsNoCache(module),
                                VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS,
                                ProjectRootManager.getInstance(module.getProject())
                        )
                );
    }

    private static Collection<VirtualFile> getAllSQLBcsNoCache(final @NotNull Module module) {
        final var project = module.getProject();
        final GlobalSearchScope searchScope =
                SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(
                        module, module.getProject()
                );
        // The scope spans the module, its parent and child modules, and libraries.
        return FilenameIndex.getAllFilesByExt(project, "sqlbc.json", searchScope);
    }

    // Cached per module, but invalidated on any PSI modification because the names depend on file
    // contents. The file list it reads comes from the separately cached getAllSQLBc.
    public static List<PsiNamedElement> getAllSQLBcInjectedNames(
            final @NotNull Project project,
            final @NotNull Module module) {
        final var cachedValuesManager = CachedValuesManager.getManager(project);
        return cachedValuesManager
                .getCachedValue(module, () -> CachedValueProvider.Result.create(
                                getAllSQLBcNoCache(module),
                                PsiModificationTracker.MODIFICATION_COUNT,
                                ProjectRootManager.getInstance(module.getProject())
                        )
                );
    }

    @NotNull
    private static List<PsiNamedElement> getAllSQLBcNoCache(@NotNull final Module module) {
        // Every file is resolved to PSI and cast to JsonFile. The result keeps the order of the
        // file collection and may contain nulls.
        final var project = module.getProject();
        return getAllSQLBc(project, module)
                .stream()
                .map(vf -> PsiManager.getInstance(project).findFile(vf))
                .map(JsonFile.class::cast)
                .map(e -> {
                    final JsonObject topLevelObject = JsonFacade.getTopLevelObject(e);
                    // Reads the value of the top-level "name" property as a string literal through
                    // the NAME tag; it is handed to the injector even when absent.
                    final JsonStringLiteral name = JsonFacade.safeGetPropertyValueOfType(topLevelObject, NAME);

                    return getSqlBcFileInjectedName(project, module, name);
                })
                .collect(Collectors.toList());
    }

    /**
     * @return link and autocompletion for sqlbc
     */
    @NotNull
    public static Pair<Optional<? extends PsiNamedElement>, List<Pair<String, ? extends LookupElement>>> getLinkAndAutocompletionByFieldNameAndBcName(
            final @NotNull String fieldName,
            final @Nullable String bc,
            final @NotNull Project project,
            final @NotNull Module module) {

        // Without a DBService instance, the caller gets a pair of an empty Optional and an empty
        // list instead of null.
        return Optional
                .ofNullable(project.getService(DBService.class))
                .map(e -> e.getLinkAndAutocompletionByFieldNameAndBcName(fieldName, bc, project, module))
                .orElse(Pair.pair(Optional.empty(), List.of()));
    }
}
