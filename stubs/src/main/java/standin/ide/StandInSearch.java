// Stand-in for IntelliJ IDEA: the searches behind ReferencesSearch, ClassInheritorsSearch, FunctionalExpressionSearch,
// PsiSearchHelper, PsiShortNamesCache and FilenameIndex. There are no indexes: every search walks the project's real PSI.
package standin.ide;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFunctionalExpression;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.PsiSearchScopeUtil;
import com.intellij.psi.search.PsiShortNamesCache;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.psi.search.searches.FunctionalExpressionSearch;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtil;
import com.intellij.util.Processor;
import com.intellij.util.QueryExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StandInSearch {
    private StandInSearch() {
    }

    // ---- files ----

    /** The projects a scope belongs to (all open ones when the scope does not say). */
    public static List<Project> projectsOf(GlobalSearchScope scope) {
        Project p = scope == null ? null : scope.getProject();
        if (p != null) return Collections.singletonList(p);
        List<Project> out = new ArrayList<>();
        for (StandInProject sp : StandInProject.openProjects()) out.add(sp.getProject());
        return out;
    }

    /** Project files (and jar library files when the scope searches libraries) that the scope contains. */
    public static List<VirtualFile> files(Project project, GlobalSearchScope scope) {
        return files(project, scope, scope == null || scope.isSearchInLibraries());
    }

    private static List<VirtualFile> files(Project project, GlobalSearchScope scope, boolean withJars) {
        StandInProject sp = StandInProject.of(project);
        if (sp == null) return Collections.emptyList();
        Set<VirtualFile> all = new LinkedHashSet<>(sp.allFiles());
        if (withJars) {
            for (VirtualFile root : sp.getJarLibraryRoots()) collect(root, all);
        }
        List<VirtualFile> out = new ArrayList<>();
        for (VirtualFile f : all) {
            if (f.isValid() && (scope == null || scope.contains(f))) out.add(f);
        }
        return out;
    }

    private static void collect(VirtualFile dir, Set<VirtualFile> out) {
        for (VirtualFile child : dir.getChildren()) {
            if (child.isDirectory()) collect(child, out);
            else out.add(child);
        }
    }

    /** The PSI roots to walk for a search scope: the elements of a local scope, or the files of a global one. */
    public static List<PsiElement> roots(Project project, SearchScope scope) {
        List<PsiElement> out = new ArrayList<>();
        if (scope instanceof LocalSearchScope) {
            Collections.addAll(out, ((LocalSearchScope) scope).getScope());
            return out;
        }
        GlobalSearchScope global = scope instanceof GlobalSearchScope ? (GlobalSearchScope) scope : GlobalSearchScope.allScope(project);
        PsiManager manager = PsiManager.getInstance(project);
        for (VirtualFile f : files(project, global, false)) { // the project's own files: no jar is searched
            PsiFile psi = manager.findFile(f);
            if (psi != null) out.add(psi);
        }
        return out;
    }

    private static List<PsiJavaFile> javaFiles(Project project, SearchScope scope) {
        List<PsiJavaFile> out = new ArrayList<>();
        for (PsiElement e : roots(project, scope)) {
            PsiFile f = e.getContainingFile();
            if (f instanceof PsiJavaFile && !out.contains(f)) out.add((PsiJavaFile) f);
        }
        return out;
    }

    // ---- references ----

    /** Walks the roots (and the files injected into their hosts) and feeds every reference to the target. */
    public static boolean findReferences(PsiElement target, SearchScope scope, Processor<? super PsiReference> consumer) {
        Project project = target.getProject();
        String name = target instanceof PsiMember && target instanceof PsiNamedElement ? ((PsiNamedElement) target).getName() : null;
        InjectedLanguageManager injected = InjectedLanguageManager.getInstance(project);
        for (PsiElement root : roots(project, scope)) {
            if (name != null && root instanceof PsiFile && !root.getText().toLowerCase().contains(name.toLowerCase())) continue;
            if (!walkReferences(root, target, injected, consumer, Collections.newSetFromMap(new IdentityHashMap<>()))) return false;
        }
        return true;
    }

    private static boolean walkReferences(PsiElement root, PsiElement target, InjectedLanguageManager injected,
                                          Processor<? super PsiReference> consumer, Set<PsiElement> seenInjected) {
        boolean[] go = {true};
        List<PsiElement> injectedRoots = new ArrayList<>();
        root.accept(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitElement(PsiElement element) {
                for (PsiReference ref : referencesOf(element)) {
                    if (isReferenceTo(ref, target) && !consumer.process(ref)) {
                        go[0] = false;
                        stopWalking();
                        return;
                    }
                }
                if (element instanceof PsiLanguageInjectionHost && injected != null) {
                    List<Pair<PsiElement, TextRange>> files = injected.getInjectedPsiFiles(element);
                    if (files != null) for (Pair<PsiElement, TextRange> p : files) {
                        if (seenInjected.add(p.first)) injectedRoots.add(p.first);
                    }
                }
                super.visitElement(element);
            }
        });
        if (!go[0]) return false;
        for (PsiElement r : injectedRoots) {
            if (!walkReferences(r, target, injected, consumer, seenInjected)) return false;
        }
        return true;
    }

    private static PsiReference[] referencesOf(PsiElement element) {
        try {
            return element.getReferences();
        } catch (RuntimeException e) {
            if (e instanceof com.intellij.openapi.progress.ProcessCanceledException) throw e;
            return PsiReference.EMPTY_ARRAY;
        }
    }

    private static boolean isReferenceTo(PsiReference ref, PsiElement target) {
        try {
            return ref.isReferenceTo(target);
        } catch (RuntimeException e) {
            if (e instanceof com.intellij.openapi.progress.ProcessCanceledException) throw e;
            return false;
        }
    }

    // ---- classes ----

    /** Every class of the project's Java files in scope (named, inner, local and anonymous; no type parameters). */
    public static List<PsiClass> classes(Project project, SearchScope scope) {
        List<PsiClass> out = new ArrayList<>();
        for (PsiJavaFile file : javaFiles(project, scope)) {
            for (PsiClass c : PsiTreeUtil.findChildrenOfType(file, PsiClass.class)) {
                if (!(c instanceof PsiTypeParameter)) out.add(c);
            }
        }
        return out;
    }

    public static boolean findInheritors(ClassInheritorsSearch.SearchParameters p, Processor<? super PsiClass> consumer) {
        PsiClass base = p.getClassToProcess();
        SearchScope scope = p.getScope() != null ? p.getScope() : GlobalSearchScope.allScope(base.getProject());
        // Only classes in the project's own Java files are checked, so inheritors declared in
        // library jars are never found, even when the scope includes libraries. IntelliJ's
        // inheritor search also covers library classes.
        for (PsiClass c : classes(base.getProject(), scope)) {
            if (c == base || c.getManager().areElementsEquivalent(c, base)) continue;
            if (!p.isIncludeAnonymous() && c instanceof PsiAnonymousClass) continue;
            if (c.isInheritor(base, p.isCheckDeep()) && !consumer.process(c)) return false;
        }
        return true;
    }

    public static boolean findFunctionalExpressions(FunctionalExpressionSearch.SearchParameters p,
                                                    Processor<? super PsiFunctionalExpression> consumer) {
        PsiClass base = p.getElementToSearch();
        for (PsiJavaFile file : javaFiles(base.getProject(), p.getEffectiveSearchScope())) {
            for (PsiFunctionalExpression e : PsiTreeUtil.findChildrenOfType(file, PsiFunctionalExpression.class)) {
                PsiType type = e.getFunctionalInterfaceType();
                PsiClass c = PsiUtil.resolveClassInType(type);
                if (c == null) continue;
                boolean match = c.getManager().areElementsEquivalent(c, base) || c.isInheritor(base, true);
                if (match && !consumer.process(e)) return false;
            }
        }
        return true;
    }

    // ---- executors registered on the search extension points ----

    public static final QueryExecutor<PsiReference, ReferencesSearch.SearchParameters> REFERENCES =
            (p, consumer) -> ReadAction.compute(() ->
                    findReferences(p.getElementToSearch(), p.getEffectiveSearchScope(), consumer));

    public static final QueryExecutor<PsiClass, ClassInheritorsSearch.SearchParameters> INHERITORS =
            (p, consumer) -> ReadAction.compute(() -> findInheritors(p, consumer));

    public static final QueryExecutor<PsiFunctionalExpression, FunctionalExpressionSearch.SearchParameters> FUNCTIONAL =
            (p, consumer) -> ReadAction.compute(() -> findFunctionalExpressions(p, consumer));

    // ---- services ----

    /** PsiSearchHelper: files whose text holds the word (not as part of a longer identifier). */
    public static final class SearchHelper implements PsiSearchHelper {
        private final Project project;

        public SearchHelper(Project project) {
            this.project = project;
        }

        @Override
        public boolean processAllFilesWithWord(String word, GlobalSearchScope scope, Processor<? super PsiFile> processor, boolean caseSensitively) {
            if (word == null || word.isEmpty()) return true;
            for (PsiElement e : roots(project, scope)) {
                if (!(e instanceof PsiFile)) continue;
                if (containsWord(e.getText(), word, caseSensitively) && !processor.process((PsiFile) e)) return false;
            }
            return true;
        }

        static boolean containsWord(String text, String word, boolean caseSensitive) {
            String t = caseSensitive ? text : text.toLowerCase();
            String w = caseSensitive ? word : word.toLowerCase();
            int from = 0;
            while (true) {
                int i = t.indexOf(w, from);
                if (i < 0) return false;
                int end = i + w.length();
                boolean startOk = i == 0 || !Character.isJavaIdentifierPart(t.charAt(i - 1)) || !Character.isJavaIdentifierPart(w.charAt(0));
                boolean endOk = end >= t.length() || !Character.isJavaIdentifierPart(t.charAt(end)) || !Character.isJavaIdentifierPart(w.charAt(w.length() - 1));
                if (startOk && endOk) return true;
                from = i + 1;
            }
        }
    }

    /** PsiShortNamesCache over the project's Java files. */
    public static final class ShortNamesCache extends PsiShortNamesCache {
        private final Project project;

        public ShortNamesCache(Project project) {
            this.project = project;
        }

        @Override
        public PsiMethod[] getMethodsByName(String name, GlobalSearchScope scope) {
            List<PsiMethod> out = new ArrayList<>();
            // Methods come only from classes in the project's Java source files. IntelliJ's
            // short-names cache also returns methods of library classes in the scope.
            for (PsiClass c : classes(project, scope)) {
                for (PsiMethod m : c.getMethods()) {
                    if (name.equals(m.getName())) out.add(m);
                }
            }
            return out.toArray(PsiMethod.EMPTY_ARRAY);
        }
    }

    /** Re-index requests of FileBasedIndex (there is no index; the requests are kept for inspection). */
    public static final class FileIndex extends com.intellij.util.indexing.FileBasedIndex {
        public static final List<VirtualFile> REINDEX_REQUESTS = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void requestReindex(VirtualFile file) {
            // The file is only recorded and nothing is reindexed, whereas IntelliJ's
            // FileBasedIndex schedules the file for reindexing.
            REINDEX_REQUESTS.add(file);
        }
    }
}
