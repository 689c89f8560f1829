/*
 * Registers one reference provider for Java string literals and keeps the pattern that selects
 * them in a static holder, so the completion confidence, the inspection and the provider all test
 * the same condition. The combined pattern accepts either a string literal passed as the argument
 * at index 1 to any method named confirmWithCustomWidget, or a string literal matched by the
 * JavaUtil facade against WidgetName annotation names under every platform root package known to
 * Cache.
 */
package org.quanolin.intellij.community.javaToMetaRefs.widgetName.reference;

import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PsiJavaElementPattern;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiLiteral;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.common.util.JavaUtil;
import org.jetbrains.annotations.NotNull;

public class JavaWidgetNameReferenceContributor extends PsiReferenceContributor {

    @Override
    public void registerReferenceProviders(@NotNull final PsiReferenceRegistrar registrar) {
        // The provider receives only elements that already match the pattern. It checks the
        // pattern again itself, because it may also be invoked elsewhere.
        registrar.registerReferenceProvider(Holder.JAVA_WIDGET_NAME_REF_PATTERN, new JavaWidgetNameReferenceProvider());
    }


    public static class Holder {

        public static final String PLATFORM_METHOD_CONFIRM_WITH_CUSTOM_WIDGET = "confirmWithCustomWidget";
        public static final String WIDGET_NAME_ANNOTATION_NAME = ".meta.ui.field.WidgetName";
        public static final String WIDGET_NAME_ANNOTATION_TYPE_FAMILY_ATTRIBUTE_NAME = "typeFamily";

        /**
         * The index is zero-based, so 1 selects the second argument of the call.
         */
        @SuppressWarnings("java:S1192")
        public static final PsiJavaElementPattern.Capture<PsiLiteral> CONFIRM_WITH_CUSTOM_WIDGET_JAVA_WIDGET_NAME_REF_PATTERN =
                JavaUtil.PsiJavaElementPatternFacade.psiLiteralString()
                        .methodCallParameter(1, PsiJavaPatterns.psiMethod().withName(PLATFORM_METHOD_CONFIRM_WITH_CUSTOM_WIDGET));

        /**
         * The list of names is built once, when Holder is initialized. A root package such as x.y
         * becomes x.y.meta.ui.field.WidgetName, because the suffix brings its own leading dot and
         * Cache supplies roots without a trailing one.
         */
        public static final ElementPattern<PsiLiteral> ANNOTATION_WIDGET_NAME_REF_PATTERN =
                JavaUtil.PsiJavaElementPatternFacade.methodCallParameter(JavaUtil.PsiJavaElementPatternFacade.psiLiteralString(),
                        PsiJavaPatterns.psiMethod(),
                        Cache.getAllPossiblePlatformRootPackageWithoutDot()
                                .stream()
                                .map(e -> e + WIDGET_NAME_ANNOTATION_NAME)
                                .toList());

        /**
         * A literal qualifies if either alternative matches it.
         */
        public static final ElementPattern<PsiLiteral> JAVA_WIDGET_NAME_REF_PATTERN = StandardPatterns.or(
                CONFIRM_WITH_CUSTOM_WIDGET_JAVA_WIDGET_NAME_REF_PATTERN,
                ANNOTATION_WIDGET_NAME_REF_PATTERN);

    }

}
