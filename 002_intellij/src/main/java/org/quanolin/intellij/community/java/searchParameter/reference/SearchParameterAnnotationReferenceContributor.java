/*
 * Attaches path references to @SearchParameter name literals and entity references to comments.
 * Holder keeps the one element pattern that the inspections and the completion confidence in this
 * package also match against, so all of them agree on which literals count.
 */
package org.quanolin.intellij.community.java.searchParameter.reference;

import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiLiteral;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.java.searchParameter.reference.commentEntityName.FullyNameInCommentReferenceProvider;
import org.jetbrains.annotations.NotNull;

public class SearchParameterAnnotationReferenceContributor extends PsiReferenceContributor {

    @Override
    public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
        registrar.registerReferenceProvider(
                Holder.DTO_SEARCH_PARAM_NAME_ATTR_PATTERN,
                new SearchParameterAnnotationReferenceProvider());
        // A //@entity:<FQN> comment names the entity of a DTO whose entity cannot be derived.
        registrar.registerReferenceProvider(PlatformPatterns.psiElement(PsiComment.class),
                new FullyNameInCommentReferenceProvider());
    }

    public static class Holder {

        /**
         * Starts with a dot because it is appended to each root package from Cache: a root p gives
         * p.core.util.filter.SearchParameter.
         */
        public static final String SEARCH_PARAM_ANNOTATION_FQN = ".core.util.filter.SearchParameter";
        public static final String SEARCH_PARAM_ANNOTATION_NAME_ATTR = "name";

        /**
         * Builds one annotationParam pattern per root package and joins them with or, so the name
         * attribute matches under any of those roots. The pattern is built once, when Holder is
         * first initialized, so the root list is read only at that time.
         */
        public static final ElementPattern<PsiLiteral> DTO_SEARCH_PARAM_NAME_ATTR_PATTERN = StandardPatterns.or(
                Cache.getAllPossiblePlatformRootPackageWithoutDot().stream()
                        .map(prefix -> PsiJavaPatterns.literalExpression()
                                .annotationParam(prefix + SEARCH_PARAM_ANNOTATION_FQN, SEARCH_PARAM_ANNOTATION_NAME_ATTR))
                        .toArray(ElementPattern[]::new)
        );
    }

}
