package org.quanolin.intellij.community.wigdet.fields.field.type.picklist.pickmap;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.quanolin.intellij.community.common.util.BcUtil;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.quanolin.intellij.community.wigdet.bc.BcReferenceProvider.BcReferenceLink;
import org.jetbrains.annotations.NotNull;

/**
 * Gives a pickMap name or value one reference to the field of that name in the bc that bcOf finds
 * for the literal. Every field of that bc is offered for completion.
 */
public class PickMapReferenceProvider extends PsiReferenceProvider {

    private final Function<JsonStringLiteral, JsonStringLiteral> bcOf;

    public PickMapReferenceProvider(@NotNull final Function<JsonStringLiteral, JsonStringLiteral> bcOf) {
        this.bcOf = bcOf;
    }

    @Override
    public PsiReference @NotNull [] getReferencesByElement(@NotNull final PsiElement element, @NotNull final ProcessingContext context) {
        if (!(element instanceof final JsonStringLiteral literal)) {
            return PsiReference.EMPTY_ARRAY;
        }

        // Without a module the lookup has no scope, so no reference is produced.
        final Module module = ModuleUtil.findModuleForPsiElement(element);
        if (module == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        final JsonStringLiteral bc = bcOf.apply(literal);
        final var pair = BcUtil.getLinkAndAutocompletionByFieldNameAndBcName(
                literal.getValue(), bc == null ? null : JsonFacade.getValue(bc), element.getProject(), module);
        final List<LookupElement> variants = pair.getSecond().stream().<LookupElement>map(p -> p.getSecond()).collect(Collectors.toList());
        // The range skips the quotes. The reference is added even when the target is null, so
        // completion variants are still offered. The layout keys follow a rename through the
        // widget field's own key, so the plain link is enough here.
        return new PsiReference[]{new BcReferenceLink(element, new TextRange(1, literal.getTextLength() - 1), pair.getFirst().orElse(null), variants)};
    }

}
