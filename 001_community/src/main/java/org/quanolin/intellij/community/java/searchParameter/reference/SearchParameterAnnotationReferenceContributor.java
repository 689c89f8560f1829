/*
 * Registers SearchParameterAnnotationReferenceProvider on the name attribute literal of the
 * @SearchParameter annotation. Holder keeps the annotation names and the literal pattern, which
 * the inspections and the line marker in this package also use.
 */
package org.quanolin.intellij.community.java.searchParameter.reference;

import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiLiteral;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;

import org.quanolin.intellij.community.common.Cache;
import org.jetbrains.annotations.NotNull;

public class SearchParameterAnnotationReferenceContributor extends PsiReferenceContributor {

    @Override
    public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
        registrar.registerReferenceProvider(
                Holder.DTO_SEARCH_PARAM_NAME_ATTR_PATTERN,
                new SearchParameterAnnotationReferenceProvider()
        );
    }

    /**
     * Shared constants and the pattern; SEARCH_PARAM_ANNOTATION_FQN has no root package and must
     * be prefixed.
     */
    public static class Holder {
        /**
         * Starts with a dot so it can be appended directly to a root package name given without a
         * trailing dot.
         */
        public static final String SEARCH_PARAM_ANNOTATION_FQN = ".core.util.filter.SearchParameter";
        public static final String SEARCH_PARAM_ANNOTATION = "@SearchParameter";
        public static final String SEARCH_PARAM_ANNOTATION_NAME_ATTR = "name";

        /**
         * Built once when Holder is initialized, with one alternative per root package prefix from
         * Cache. It accepts a literal used as the name attribute of any of those annotation names.
         */
        public static final ElementPattern<PsiLiteral> DTO_SEARCH_PARAM_NAME_ATTR_PATTERN = StandardPatterns.or(
                Cache.getAllPossiblePlatformRootPackageWithoutDot()
                        .stream()
                        .map(prefix ->
                                PsiJavaPatterns.literalExpression().annotationParam(prefix + SEARCH_PARAM_ANNOTATION_FQN, SEARCH_PARAM_ANNOTATION_NAME_ATTR))
                        .toArray(ElementPattern[]::new)
        );
    }

}
