// Stand-in for IntelliJ IDEA: search of lambdas and method references implementing an interface; executors come from "com.intellij.functionalExpressionSearch".
package com.intellij.psi.search.searches;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFunctionalExpression;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Query;
import com.intellij.util.QueryExecutor;
import com.intellij.util.QueryParameters;

public class FunctionalExpressionSearch extends ExtensibleQueryFactory<PsiFunctionalExpression, FunctionalExpressionSearch.SearchParameters> {
    public static final ExtensionPointName<QueryExecutor<PsiFunctionalExpression, SearchParameters>> EP_NAME =
            new ExtensionPointName<>("com.intellij.functionalExpressionSearch");
    private static final FunctionalExpressionSearch INSTANCE = new FunctionalExpressionSearch();

    private FunctionalExpressionSearch() {
        super(EP_NAME);
    }

    public static class SearchParameters implements QueryParameters {
        private final PsiClass aClass;
        private final SearchScope scope;

        public SearchParameters(PsiClass aClass, SearchScope scope) {
            this.aClass = aClass;
            this.scope = scope;
        }

        public PsiClass getElementToSearch() {
            return aClass;
        }

        public SearchScope getEffectiveSearchScope() {
            // Returns the given scope unchanged, where IntelliJ narrows it to the interface's use
            // scope.
            return scope;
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

    public static Query<PsiFunctionalExpression> search(PsiClass aClass) {
        return INSTANCE.createUniqueResultsQuery(
                new SearchParameters(aClass, GlobalSearchScope.allScope(aClass.getProject())));
    }
}
