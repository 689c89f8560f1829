/*
 * Resolves a JSON string literal naming an action group to a Java expression and gathers
 * completion variants for it. The nearest bc literal picks an enum constant and its service class.
 * The action-group references in that class become (first call argument, second argument as
 * string) pairs. Three lookups match the literal's value against those pairs: plain string key,
 * constant, and enum name call. The first hit becomes the target and all variants are merged.
 * getReferencesByElement wraps the result in one soft reference covering the text between the
 * quotes.
 */
package org.quanolin.intellij.community.wigdet.options.actionGroups.actionGroup;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.quanolin.intellij.community.common.util.BcUtil;
import org.quanolin.intellij.community.common.util.EnumBcUtil;
import org.quanolin.intellij.community.common.util.JavaExpressionUtil;
import org.quanolin.intellij.community.common.util.JavaFacade;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionGroupKeyReferenceProvider extends PsiReferenceProvider {


    @NotNull
    public static Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> getLinkAndAutocompletionByActionGroupName(
            @NotNull JsonStringLiteral element,
            @NotNull Project project,
            @NotNull Module module
    ) {
        // The bc is not taken from this literal but from the nearest bc literal, so the same
        // action-group text can resolve differently depending on which bc encloses it.
        JsonStringLiteral bcJsonStringLiteral = BcUtil.getNearestBc(element);
        String bc = JsonFacade.safeGetValueAsString(bcJsonStringLiteral);

        PsiEnumConstant bcPsiElement = EnumBcUtil.getLinkAndAutocompletionByBc(bc, project, module).getFirst();
        PsiClass bcEnumServiceClass = EnumBcUtil.getBcServiceClass(bcPsiElement, project, module);

        List<PsiReference> actGrpMethodsRefs = BcUtil.getActionGroupRefs(bcEnumServiceClass);
        List<PsiElement> actGrpMethods = actGrpMethodsRefs.stream().map(PsiReference::getElement).toList();
        // Each reference's element is mapped to the argument list of its call; elements for which
        // JavaExpressionUtil finds no call argument list yield null and are dropped.
        List<PsiExpressionList> actGrpCallArgs = actGrpMethods.stream()
                .map(JavaExpressionUtil::getCallArgumentList)
                .filter(Objects::nonNull)
                .toList();
        // Empty argument lists are skipped so that a first argument exists; each remaining call
        // becomes a pair of its key expression and its second argument rendered as a string.
        List<Pair<PsiExpression, String>> actGrpKeyExpressionsToActionName = actGrpCallArgs.stream()
                .filter(e -> !e.isEmpty())
                .map(e -> new Pair<>(JavaExpressionUtil.getFirstCallArg(e), JavaExpressionUtil.computeSecondCallArgToString(e, project)))
                .toList();

        // All three strategies see the same value and the same pairs; each returns an optional
        // target plus its own completion variants.
        Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> actionStringRef = JavaExpressionUtil.getRefIfKeyIsString(
                element.getValue(),
                project,
                module,
                actGrpKeyExpressionsToActionName
        );
        Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> actionConstRef = JavaExpressionUtil.getRefIfKeyIsConstant(
                element.getValue(),
                project,
                actGrpKeyExpressionsToActionName
        );
        Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> actionEnumConstRef = JavaExpressionUtil.getRefIfKeyIsEnumNameCall(
                element.getValue(),
                actGrpKeyExpressionsToActionName
        );

        // Argument order sets priority: a string-key match beats a constant match, which beats an
        // enum name call; ref stays null when none match.
        PsiElement ref = JavaFacade.firstNonNull(new PsiElement[]{
                actionStringRef.getFirst().orElse(null),
                actionConstRef.getFirst().orElse(null),
                actionEnumConstRef.getFirst().orElse(null)
        });
        // Variants are concatenated in the same order, with no duplicate removal, so a key found
        // by two strategies is offered twice.
        List<Pair<String, LookupElement>> vars = Stream.of(
                actionStringRef.getSecond(),
                actionConstRef.getSecond(),
                actionEnumConstRef.getSecond()
        ).flatMap(Collection::stream).toList();

        return new Pair<>(Optional.ofNullable(ref), vars);
    }

    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (element instanceof JsonStringLiteral liElement) {
            List<PsiReference> refs = new ArrayList<>();
            String originalText = element.getText();
            // All double quotes are removed, not only the outer pair; for the text "abc" (5 chars)
            // the value is abc, giving the range 1..4.
            String value = originalText.replaceAll("\"", "");
            Project project = element.getProject();
            Module module = ModuleUtil.findModuleForPsiElement(element);
            // Without a module the enum and service class lookups cannot run, so no reference is
            // offered.
            if (module == null) {
                return PsiReference.EMPTY_ARRAY;
            }
            Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> pair =
                    getLinkAndAutocompletionByActionGroupName(liElement, project, module);

            List<LookupElement> collect = pair.getSecond().stream().map(e -> e.getSecond()).collect(Collectors.toList());
            // range skips the opening quote of the literal
            refs.add(new SoftReferenceLink(
                    element,
                    new TextRange(1, value.length() + 1),
                    pair.getFirst().orElse(null),
                    collect
            ));
            return refs.size() == 0 ?
                    PsiReference.EMPTY_ARRAY :
                    ContainerUtil.toArray(refs, PsiReference[]::new);
        } else {
            return PsiReference.EMPTY_ARRAY;
        }
    }

    /**
     * Reference whose target and completion variants are computed up front by
     * getLinkAndAutocompletionByActionGroupName instead of on demand.
     */
    public static class SoftReferenceLink extends PsiReferenceBase<PsiElement> {


        final PsiElement resolve;

        final List<LookupElement> variants;

        public SoftReferenceLink(
                @NotNull PsiElement element,
                @NotNull TextRange rangeInElement,
                @Nullable PsiElement resolve,
                @NotNull List<LookupElement> variants) {
            // Soft (true) so a null target is not reported as an unresolved reference by the
            // platform.
            super(element, rangeInElement, true);
            this.resolve = resolve;
            this.variants = variants;
        }

        @Override
        @Nullable
        public PsiElement resolve() {
            // Null when none of the three key lookups matched.
            return resolve;
        }

        @Override
        public Object[] getVariants() {
            return variants.toArray();
        }
    }

}
