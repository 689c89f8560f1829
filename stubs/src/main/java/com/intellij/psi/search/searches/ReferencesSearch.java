// Stand-in for IntelliJ IDEA: reference search; executors come from the "com.intellij.referencesSearch" extension point.
package com.intellij.psi.search.searches;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Query;
import com.intellij.util.QueryExecutor;
import com.intellij.util.QueryParameters;

public class ReferencesSearch extends ExtensibleQueryFactory<PsiReference, ReferencesSearch.SearchParameters> {
    public static final ExtensionPointName<QueryExecutor<PsiReference, SearchParameters>> EP_NAME =
            new ExtensionPointName<>("com.intellij.referencesSearch");
    private static final ReferencesSearch INSTANCE = new ReferencesSearch();

    private ReferencesSearch() {
        super(EP_NAME);
    }

    public static class SearchParameters implements QueryParameters {
        private final PsiElement element;
        private final SearchScope scope;
        private final boolean ignoreAccessScope;

        public SearchParameters(PsiElement element, SearchScope scope, boolean ignoreAccessScope) {
            this.element = element;
            this.scope = scope;
            this.ignoreAccessScope = ignoreAccessScope;
        }

        public PsiElement getElementToSearch() {
            return element;
        }

        /** The scope given by the caller, or the project's whole scope. */
        public SearchScope getEffectiveSearchScope() {
            // The caller's scope comes back as is and ignoreAccessScope has no effect here,
            // whereas IntelliJ narrows the scope to the element's use scope unless access scope is
            // ignored.
            return scope != null ? scope : GlobalSearchScope.allScope(element.getProject());
        }

        public SearchScope getScopeDeterminedByUser() {
            return scope;
        }

        public boolean isIgnoreAccessScope() {
            return ignoreAccessScope;
        }

        @Override
        public Project getProject() {
            return element.getProject();
        }

        @Override
        public boolean isQueryValid() {
            return element.isValid();
        }
    }

    public static Query<PsiReference> search(PsiElement element) {
        return search(element, GlobalSearchScope.allScope(element.getProject()), false);
    }

    public static Query<PsiReference> search(PsiElement element, SearchScope searchScope) {
        return search(element, searchScope, false);
    }

    public static Query<PsiReference> search(PsiElement element, SearchScope searchScope, boolean ignoreAccessScope) {
        return INSTANCE.createUniqueResultsQuery(new SearchParameters(element, searchScope, ignoreAccessScope));
    }
}
