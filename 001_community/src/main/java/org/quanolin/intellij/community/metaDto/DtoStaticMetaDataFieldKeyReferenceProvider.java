/*
 * Adds references from string literals in a Java class to fields of a related DTO class. The
 * related class is found by removing the last character of the qualified name of the first class
 * in the literal's file, and it is searched within the module scope given by SearchScopeUtil. Each
 * matching literal gets a single ReferenceLink that resolves to the field named by the literal's
 * text, or to nothing, and offers every field name of the DTO for completion.
 */
package org.quanolin.intellij.community.metaDto;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.quanolin.intellij.community.common.util.SearchScopeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DtoStaticMetaDataFieldKeyReferenceProvider extends PsiReferenceProvider {

    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {

        if (element instanceof PsiLiteralExpression field) {
            // Strips the double quotes so that "name" is looked up as name.
            String fieldName = field.getText().replace("\"", "");
            PsiFile containingFile = field.getContainingFile();
            if (containingFile instanceof PsiJavaFile javaFile) {
                PsiClass[] classes = javaFile.getClasses();
                if (classes.length == 0) {
                    return PsiReference.EMPTY_ARRAY;
                }

                // Only the first top-level class in the file is used to derive the DTO name.
                PsiClass fieldClass = classes[0];
                if (fieldClass == null) {
                    return PsiReference.EMPTY_ARRAY;
                }
                String qualifiedName = fieldClass.getQualifiedName();
                // Fewer than two characters would leave an empty class name after the last
                // character is removed.
                if (qualifiedName == null || qualifiedName.length() < 2) {
                    return PsiReference.EMPTY_ARRAY;
                }
                // Drops the final character, for example a.b.UserDto_ becomes a.b.UserDto.
                String dtoWithoudUnderscorePostfix = qualifiedName.substring(0, qualifiedName.length() - 1);

                // A literal outside any module has no scope to search, so no reference is
                // produced.
                Module module = ModuleUtil.findModuleForPsiElement(element);
                if (module == null) {
                    return PsiReference.EMPTY_ARRAY;
                }
                PsiClass dto = JavaPsiFacade.getInstance(element.getProject()).findClass(dtoWithoudUnderscorePostfix,
                        SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject()));
                if (dto == null) {
                    return PsiReference.EMPTY_ARRAY;
                }

                // Completion variants cover every field declared in the DTO, whether or not the
                // literal matches one of them.
                List<String> variants = Arrays.stream(dto.getFields()).map(PsiField::getName).toList();
                // Passing false searches only the DTO's own fields, not inherited ones; reference
                // is null when no field has that name.
                PsiField reference = dto.findFieldByName(fieldName, false);
                List<PsiReference> refs = new ArrayList<>();
                // The range runs from 1 to length minus 1, so it leaves out both quotes: a
                // 6-character literal "name" gives range 1 to 5, covering name.
                refs.add(new ReferenceLink(element,
                        new TextRange(1, element.getTextRange().getEndOffset() - element.getTextRange().getStartOffset() - 1),
                        reference,
                        variants));
                return ContainerUtil.toArray(refs, PsiReference[]::new);
            } else {
                return PsiReference.EMPTY_ARRAY;
            }
        } else {
            return PsiReference.EMPTY_ARRAY;
        }
    }

    /**
     * Reference whose target and variants are computed up front by the provider and stored in its
     * fields.
     */
    public static class ReferenceLink extends PsiReferenceBase<PsiElement> {

        /**
         * May be null, in which case the reference does not resolve.
         */
        final PsiElement resolve;

        final List<String> variants;

        public ReferenceLink(@NotNull PsiElement element, @NotNull TextRange rangeInElement, final @Nullable PsiElement resolve, @NotNull List<String> variants) {
            // Passing false marks the reference as not soft, so a null target counts as an
            // unresolved reference.
            super(element, rangeInElement, false);
            this.resolve = resolve;
            this.variants = variants;
        }

        @Override
        public @Nullable PsiElement resolve() {
            return resolve;
        }

        @Override
        public Object[] getVariants() {
            return variants.toArray();
        }
    }
}
