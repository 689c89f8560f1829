package org.quanolin.intellij.community.wigdet.fields.field.type.time;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the format literal of a time field one soft reference whose variants are the
 * TimeFormatVariant formats, each with its example as type text. A format names no element, so
 * the reference serves completion only and resolves to nothing.
 */
public class TimeFormatReferenceProvider extends PsiReferenceProvider {

    @Override
    public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (!(element instanceof JsonStringLiteral)) {
            return PsiReference.EMPTY_ARRAY;
        }
        // Every quote is removed, so the literal "HH:mm" gives HH:mm and the range below is 1..6.
        String value = element.getText().replaceAll("\"", "");
        List<LookupElement> variants = Arrays.stream(TimeFormatVariant.values())
                .<LookupElement>map(variant -> LookupElementBuilder.create(variant.getFormat())
                        .withTypeText(variant.getExample()))
                .toList();
        return new PsiReference[]{
                new TimeFormatReferenceLink(element, new TextRange(1, value.length() + 1), variants)
        };
    }

    public static class TimeFormatReferenceLink extends PsiReferenceBase<PsiElement> {

        final List<LookupElement> variants;

        public TimeFormatReferenceLink(@NotNull PsiElement element,
                                       @NotNull TextRange rangeInElement,
                                       @NotNull List<LookupElement> variants) {
            // Soft, since the reference never resolves.
            super(element, rangeInElement, true);
            this.variants = variants;
        }

        @Override
        public @Nullable PsiElement resolve() {
            return null;
        }

        @Override
        public Object @NotNull [] getVariants() {
            return variants.toArray();
        }

    }

}
