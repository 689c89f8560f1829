// Stand-in for IntelliJ IDEA: class inheritor search; executors come from the "com.intellij.classInheritorsSearch" extension point.
package com.intellij.psi.search.searches;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Query;
import com.intellij.util.QueryExecutor;
import com.intellij.util.QueryParameters;

public class ClassInheritorsSearch extends ExtensibleQueryFactory<PsiClass, ClassInheritorsSearch.SearchParameters> {
    public static final ExtensionPointName<QueryExecutor<PsiClass, SearchParameters>> EP_NAME =
            new ExtensionPointName<>("com.intellij.classInheritorsSearch");
    private static final ClassInheritorsSearch INSTANCE = new ClassInheritorsSearch();

    private ClassInheritorsSearch() {
        super(EP_NAME);
    }

    public static class SearchParameters implements QueryParameters {
        private final PsiClass aClass;
        private final SearchScope scope;
        private final boolean checkDeep;
        private final boolean includeAnonymous;

        public SearchParameters(PsiClass aClass, SearchScope scope, boolean checkDeep, boolean includeAnonymous) {
            this.aClass = aClass;
            this.scope = scope;
            this.checkDeep = checkDeep;
            this.includeAnonymous = includeAnonymous;
        }

        public PsiClass getClassToProcess() {
            return aClass;
        }

        public SearchScope getScope() {
            return scope;
        }

        /** True: all inheritors; false: direct ones only. */
        public boolean isCheckDeep() {
            return checkDeep;
        }

        public boolean isIncludeAnonymous() {
            return includeAnonymous;
        }

        @Override
        public Project getProject() {
            return aClass.getProject();
        }

        @Override
        public boolean isQueryValid() {
            return aClass.isValid();
        }
    }

    public static Query<PsiClass> search(PsiClass aClass, SearchScope scope, boolean checkDeep) {
        return INSTANCE.createUniqueResultsQuery(new SearchParameters(aClass, scope, checkDeep, true));
    }

    /**
     * This overload searches the project's whole scope, where IntelliJ uses the class's use scope.
     */
    public static Query<PsiClass> search(PsiClass aClass) {
        return search(aClass, GlobalSearchScope.allScope(aClass.getProject()), true);
    }
}
