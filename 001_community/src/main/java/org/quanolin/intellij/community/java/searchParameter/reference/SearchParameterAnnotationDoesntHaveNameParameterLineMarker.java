/*
 * Adds a gutter navigation icon to fields in Java files that carry a @SearchParameter annotation
 * without a usable name. For such a field it finds the entity mapped to the field's top-level
 * class and links to every entity field with the same name. The annotation is looked up under each
 * platform root package prefix from Cache, and the DTO-to-entity mapping comes from
 * ResponseServiceUtils.
 */
package org.quanolin.intellij.community.java.searchParameter.reference;

import com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo;
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerProvider;
import com.intellij.codeInsight.navigation.NavigationGutterIconBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.util.PsiLiteralUtil;
import com.intellij.psi.util.PsiUtil;
import com.jgoodies.common.base.Strings;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.common.util.ResponseServiceUtils;
import org.quanolin.intellij.community.wigdet.fields.field.PlatformWidgetPsiElementCellRenderer;
import org.jetbrains.annotations.NotNull;

public class SearchParameterAnnotationDoesntHaveNameParameterLineMarker extends RelatedItemLineMarkerProvider {

    @Override
    protected void collectNavigationMarkers(
            @NotNull PsiElement element,
            @NotNull Collection<? super RelatedItemLineMarkerInfo<?>> result) {
        // Only fields are checked. The file must also be a Java file and the annotation must lack
        // a name; otherwise no marker is added.
        if (element instanceof PsiField psiField) {
            if (
                    element.getContainingFile() instanceof PsiJavaFile
                            && fieldHasSearchParameterAnnotationWithoutName(psiField)
            ) {
                com.intellij.openapi.module.Module module = ModuleUtil.findModuleForPsiElement(element);
                // Without a module the entity lookup cannot run, so the field gets no marker.
                if (module == null) {
                    return;
                }
                // The top-level class is used as the DTO, so a field in a nested class is mapped
                // through its outermost class.
                PsiClass dtoPsiClass = PsiUtil.getTopLevelClass(element);
                // getAllFields includes inherited fields. Every entity field with a matching name
                // gets its own marker, and nothing is added when the entity is missing or has no
                // such field.
                ResponseServiceUtils.getEntityByDto(dtoPsiClass, module)
                        .ifPresent(entityClass ->
                                Optional.of(entityClass)
                                        .stream()
                                        .map(PsiClass::getAllFields)
                                        .flatMap(Arrays::stream)
                                        .filter(fieldFromEntity -> fieldFromEntity.getName().equals(psiField.getName()))
                                        .filter(Objects::nonNull)
                                        .forEach(psiFieldFromEntity -> {
                                            // The target list is built lazily and holds only the
                                            // matching entity field; the tooltip names the field
                                            // and the entity class.
                                            NavigationGutterIconBuilder<PsiElement> builder =
                                                    NavigationGutterIconBuilder.create(AllIcons.Nodes.Servlet)
                                                            .setAlignment(GutterIconRenderer.Alignment.LEFT)
                                                            .setTargets(NotNullLazyValue.createValue(() -> List.of(psiFieldFromEntity)))
                                                            .setCellRenderer(PlatformWidgetPsiElementCellRenderer::new)
                                                            .setTooltipText(
                                                                    "Navigate to the " +
                                                                            psiField.getName() +
                                                                            " field in the " +
                                                                            entityClass.getName()
                                                            )
                                                            ;
                                            // The marker is anchored on the field's last child
                                            // rather than on the field element itself.
                                            result.add(builder.createLineMarkerInfo(element.getLastChild()));

                                        }
                                        )
                        );
            }
        }
    }


    /**
     * Tries each prefix from Cache in order, where prefix p gives the annotation name p +
     * ".core.util.filter.SearchParameter", and keeps the first annotation found. It returns false
     * when no prefix matches. Otherwise the field counts as unnamed when the name value is not a
     * string literal, or when its literal content is blank.
     */
    private boolean fieldHasSearchParameterAnnotationWithoutName(@NotNull PsiField field) {
        Optional<PsiAnnotation> first = Cache.getAllPossiblePlatformRootPackageWithoutDot()
                .stream()
                .map(prefix -> field.getAnnotation(prefix + SearchParameterAnnotationReferenceContributor.Holder.SEARCH_PARAM_ANNOTATION_FQN))
                .filter(Objects::nonNull)
                .findFirst();
        if (first.isEmpty()) {
            return false;
        }
        // If the name value is not a literal, the stream is empty and allMatch returns true, so
        // that case also counts as having no name.
        return first
                .stream()
                .map(annotation -> annotation.findAttributeValue("name"))
                .filter(PsiLiteralExpression.class::isInstance)
                .map(PsiLiteralExpression.class::cast)
                .map(PsiLiteralUtil::getStringLiteralContent)
                .allMatch(Strings::isBlank);
    }
}
