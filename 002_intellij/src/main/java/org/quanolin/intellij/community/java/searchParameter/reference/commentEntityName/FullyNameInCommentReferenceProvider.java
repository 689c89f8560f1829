/*
 * Turns a line comment that begins with "//@entity:" into a reference to the class whose fully
 * qualified name follows that prefix. getReferencesByElement keeps only such comments that belong
 * to a module, strips the prefix with getFullyNameFromComment, and passes a non-blank name to
 * refs. refs looks the class up and wraps it in a ReferenceLinkCommentEntity, which serves as both
 * the resolve target and the single completion variant. Any miss yields an empty array.
 */
package org.quanolin.intellij.community.java.searchParameter.reference.commentEntityName;

import com.intellij.codeInsight.completion.JavaLookupElementBuilder;
import com.intellij.codeInspection.reference.PsiMemberReference;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jgoodies.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FullyNameInCommentReferenceProvider extends PsiReferenceProvider {

    public static String getFullyNameFromComment(@NotNull PsiComment comment) {
        // replaceAll reads the prefix as a regex and removes every occurrence of it, then trims,
        // so "//@entity: com.a.Foo " becomes "com.a.Foo".
        return comment.getText().replaceAll("//@entity:", "").trim();
    }

    @Override
    public PsiReference[] getReferencesByElement(
            @NotNull PsiElement psiElement,
            @NotNull ProcessingContext processingContext) {

        // The prefix test runs on trimmed text, while the range built in refs counts from the
        // untrimmed start of the comment.
        if (psiElement instanceof PsiComment
                && ((PsiComment) psiElement).getText().trim().startsWith("//@entity:")) {

            // A comment outside any module gets no references, even though refs does not use the
            // module.
            Module module = ModuleUtilCore.findModuleForPsiElement(psiElement);
            if (module == null) {
                return PsiReference.EMPTY_ARRAY;
            }

            List<PsiReference> refs = new ArrayList<>();
            String entityName = getFullyNameFromComment((PsiComment) psiElement);
            // A name that is only spaces, as in "//@entity:   ", leaves refs empty, so EMPTY_ARRAY
            // is returned.
            if (!Strings.isBlank(entityName)) {

                refs = refs(entityName, (PsiComment) psiElement);
            }

            return refs.isEmpty()
                    ? PsiReference.EMPTY_ARRAY
                    : ContainerUtil.toArray(refs, PsiReference[]::new);
        }
        return PsiReference.EMPTY_ARRAY;
    }


    @NotNull
    private List<PsiReference> refs(
            @NotNull String fullyEntityName,
            @NotNull PsiComment comment) {
        List<PsiReference> refs = new ArrayList<>();

        Project project = comment.getProject();

        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);

        // allScope covers libraries as well as project sources; an unknown name gives null and an
        // empty list.
        PsiClass psiClass = javaPsiFacade.findClass(
                fullyEntityName,
                GlobalSearchScope.allScope(project)
        );

        if (psiClass == null) {
            return refs;
        }

        // "//@entity:" is 10 characters long. The range, within the comment, starts right after it
        // and ends at the comment's end.
        refs.add(new ReferenceLinkCommentEntity(
                comment,
                new TextRange("//@entity:".length(), comment.getTextLength()),
                psiClass,
                List.of(JavaLookupElementBuilder.forClass(psiClass))
        ));

        return refs;
    }

    public static class ReferenceLinkCommentEntity extends PsiReferenceBase<PsiComment> implements
            PsiMemberReference {

        final PsiElement resolve;
        final List variants;

        public ReferenceLinkCommentEntity(
                @NotNull PsiComment element,
                @NotNull TextRange rangeInElement,
                @Nullable PsiElement resolve,
                @NotNull List variants) {
            // false marks the reference as not soft.
            super(element, rangeInElement, false);
            this.resolve = resolve;
            this.variants = variants;
        }

        @Override
        public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
            // Returns the element as given; the comment text itself is not rewritten.
            return element;
        }

        @Override
        public @Nullable PsiElement resolve() {
            return resolve;
        }

        @Override
        public Object[] getVariants() {
            // Holds the one lookup element built for the resolved class in refs.
            return variants.toArray();
        }
    }

}
