/*
 * Supplies references for string literals that hold a dot-separated path of entity field names,
 * resolving each part against the entity class linked to the DTO class that encloses the literal.
 * getReferencesByElement accepts only string literals that belong to a module, and refs walks the
 * path one part at a time. Each step looks up the named field in the current class, then moves
 * either to the element type of an entity or embeddable collection field or to the field's own
 * class if that class is an entity. Every part yields one ReferenceLinkFromSearchParameter holding
 * its text range, the resolved field or null, completion variants for that step, and the class the
 * next part is resolved against.
 */
package org.quanolin.intellij.community.java.searchParameter.reference;

import com.intellij.codeInsight.completion.JavaLookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInspection.reference.PsiMemberReference;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.common.util.JavaFacade;
import org.quanolin.intellij.community.common.util.ResponseServiceUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchParameterAnnotationReferenceProvider extends PsiReferenceProvider {

    @Override
    public @NotNull PsiReference[] getReferencesByElement(@NotNull PsiElement psiElement, @NotNull ProcessingContext processingContext) {
        // Only literal expressions can carry a field path; any other element gets no references.
        if (psiElement instanceof PsiLiteralExpression psiLiteralExpression) {
            Module module = ModuleUtilCore.findModuleForPsiElement(psiElement);
            if (module == null) {
                return PsiReference.EMPTY_ARRAY;
            }
            List<PsiReference> refs = new ArrayList<>();
            // Non-string literals such as numbers leave refs empty, so the empty array is returned
            // below.
            if (psiLiteralExpression.getValue() instanceof String value) {
                refs = refs(psiLiteralExpression, value, module);
            }
            return refs.isEmpty() ? PsiReference.EMPTY_ARRAY : ContainerUtil.toArray(refs, PsiReference[]::new);
        } else {
            return PsiReference.EMPTY_ARRAY;
        }
    }

    private @NotNull List<PsiReference> refs(@NotNull PsiLiteralExpression dtoPsiField, @NotNull String value, @NotNull Module module) {
        List<PsiReference> refs = new ArrayList<>();
        // The limit of -1 keeps trailing empty parts, so "address." splits into ["address", ""]
        // and the empty last part still gets a reference where completion can offer fields after
        // the dot.
        var fields = value.split("\\.", -1);
        // Passing false makes the search start at the literal and climb to the nearest enclosing
        // class, which is taken as the DTO.
        PsiClass dtoPsiClass = PsiTreeUtil.getParentOfType(dtoPsiField, PsiClass.class, false);
        if (dtoPsiClass == null) {
            return refs;
        }
        // With no entity found for the DTO, entityClass is null and the loop still runs, giving
        // every part a null target and no variants.
        PsiClass entityClass = ResponseServiceUtils.getEntityByDto(dtoPsiClass, module)
                .map(ResponseServiceUtils.ResponseServiceData::responseServiceEntityPsiClass).orElse(null);
        // Carries the class the current part is looked up in from one iteration to the next; it
        // starts at the entity and is replaced after each part.
        PsiClass pos_i_entityField_class = entityClass;
        for (int i = 0; i < fields.length; i++) {
            PsiClass pos_i_entity_class = pos_i_entityField_class;
            // Variants come from the class before this part moves the walk on, so completion at
            // position i lists the fields of the class that part i belongs to.
            var lookupElements = getLookupElements(module, pos_i_entity_class);
            var pos_i_currentValue = fields[i];
            // findFieldByName with true also searches superclasses; a null class or an unknown
            // name leaves the field null.
            PsiField pos_i_entityField = Optional.ofNullable(pos_i_entityField_class)
                    .map(e -> e.findFieldByName(pos_i_currentValue, true))
                    .orElse(null);
            // A collection field continues the walk into its generic element type; any other field
            // continues only if its class is an entity, otherwise the next class is null and later
            // parts resolve to nothing.
            if (JavaFacade.isFieldCollectionWithGenericEntityOrEmbeddable(pos_i_entityField, module)) {
                pos_i_entityField_class = JavaFacade.getClassFromGeneric(pos_i_entityField).orElse(null);
            } else {
                PsiClass clz = JavaFacade.getClassByField(pos_i_entityField);
                pos_i_entityField_class = JavaFacade.isEntity(clz, module) ? clz : null;
            }
            // One reference is added per part in path order, so the list has exactly as many
            // entries as fields.
            refs.add(new ReferenceLinkFromSearchParameter(dtoPsiField,
                    getTextRangeDotAware(i, fields),
                    pos_i_entityField,
                    lookupElements,
                    pos_i_entityField_class));
        }
        return refs;
    }

    // Range of the i-th dot-separated part inside the literal, shifted by one for the opening quote
    private @NotNull TextRange getTextRangeDotAware(int i, @NotNull String[] fields) {
        // end sums each part's length plus one dot for every part after the first. For
        // "address.city" and i = 1, end = 7 + (1 + 4) = 12, giving the range 9 to 13, which is
        // "city" inside the quoted text.
        int end = 0;
        for (int j = 0; j <= i; j++) {
            end += ((j == 0 ? 0 : 1) + fields[j].length());
        }
        return new TextRange(end - fields[i].length() + 1, end + 1);
    }

    private @NotNull List<LookupElement> getLookupElements(@NotNull Module module, @Nullable PsiClass entityClass) {
        // Completion is offered only when the class at this step is an entity; otherwise an empty
        // list is returned.
        if (entityClass != null && JavaFacade.isEntity(entityClass, module)) {
            return getListCheckedToTransient(entityClass, module);
        }
        return new ArrayList<>();
    }

    private @NotNull List<LookupElement> getListCheckedToTransient(@Nullable PsiClass psiClass, @NotNull Module module) {
        var resultFieldsName = new ArrayList<LookupElement>();
        if (psiClass == null) {
            return Collections.emptyList();
        }
        // getAllFields includes inherited fields, so fields declared in superclasses are offered
        // as well.
        PsiField[] psiFields = psiClass.getAllFields();
        for (PsiField field : psiFields) {
            // The annotation name is built from the persistence package that Cache reports for
            // this module, so fields marked Transient from that package are left out of
            // completion.
            if (field.hasAnnotation(Cache.getPersistenceVersionWithoutDot(module.getProject(), module) + ".Transient")) {
                continue;
            }
            // Static fields are not part of the path either and are skipped.
            if (field.hasModifierProperty(PsiModifier.STATIC)) {
                continue;
            }
            resultFieldsName.add(JavaLookupElementBuilder.forField(field));
        }
        return resultFieldsName;
    }

    /**
     * Reference for one path part; its target is computed up front by refs and is not looked up
     * again when resolve is called.
     */
    public static class ReferenceLinkFromSearchParameter extends PsiReferenceBase<PsiLiteralExpression> implements PsiMemberReference {

        final PsiElement resolve;
        final List variants;

        /**
         * Class the following part is resolved against; null when this field leads to no entity.
         */
        final PsiClass pos_i_entityField_class;

        /**
         * True when this part names an existing field.
         */
        public boolean isCorrectPathPart() {
            return resolve != null;
        }

        /**
         * True when the part resolves to a field that leads to no further entity class, so the
         * path may stop here.
         */
        public boolean isCorrectEnding() {
            return resolve != null && pos_i_entityField_class == null;
        }

        public ReferenceLinkFromSearchParameter(@NotNull PsiLiteralExpression element,
                                                @NotNull TextRange rangeInElement,
                                                @Nullable PsiElement resolve,
                                                @NotNull List variants,
                                                PsiClass pos_i_entityField_class) {
            // Passing false makes the reference non-soft, so the platform reports an unresolved
            // part instead of ignoring it.
            super(element, rangeInElement, false);
            this.resolve = resolve;
            this.variants = variants;
            this.pos_i_entityField_class = pos_i_entityField_class;
        }

        @Override
        public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
            return element;
        }

        @Nullable
        @Override
        public PsiElement resolve() {
            return resolve;
        }

        @Override
        public Object @NotNull [] getVariants() {
            // Returns the lookup elements that getLookupElements built for this position.
            return variants.toArray();
        }
    }
}
