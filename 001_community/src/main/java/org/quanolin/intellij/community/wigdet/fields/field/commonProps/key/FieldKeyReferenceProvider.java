/*
 * Builds one navigable, completable reference over a string value in a widget JSON file, resolving
 * it as a field name within its nearest bc. getReferencesByElement takes the target and the
 * completion list from BcUtil and stores both in a BcReferenceLink, which simply returns them
 * later. On rename, the link also rewrites every layout field key in the same file that held the
 * old value, then renames its own literal.
 */
package org.quanolin.intellij.community.wigdet.fields.field.commonProps.key;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.BcUtil;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldKeyReferenceProvider extends PsiReferenceProvider {

    /**
     * The bc name is read from the nearest bc found from the element, and the first pair part is
     * the resolve target while the second holds the labelled completion items.
     */
    @NotNull
    public static Pair<Optional<? extends PsiNamedElement>, List<Pair<String, ? extends LookupElement>>> getLinkAndAutocompletionByRestResourceName(@NotNull final JsonStringLiteral element, @NotNull final Project project, @NotNull final Module module) {
        final var bc = BcUtil.getNearestBc(element);
        // With no bc found, null is passed as the bc name and BcUtil decides what that yields.
        return BcUtil.getLinkAndAutocompletionByFieldNameAndBcName(element.getValue(), bc == null ? null : JsonFacade.getValue(bc), project, module);
    }

    @Override
    public PsiReference @NotNull [] getReferencesByElement(@NotNull final PsiElement element, @NotNull final ProcessingContext context) {
        // Only quoted string values can carry this reference, so anything else gets none.
        if (!(element instanceof JsonStringLiteral)) {
            return PsiReference.EMPTY_ARRAY;
        }

        final List<PsiReference> refs = new ArrayList<>();

        final String originalText = element.getText();
        // Stripping quotes gives the inner length; for the text "name" (6 chars) the value is name
        // (4 chars), so the range below is 1 to 5, just inside the quotes.
        final String value = originalText.replaceAll("\"", "");

        final var project = element.getProject();

        // Field lookup is module-scoped, so elements outside any module get no reference.
        final var module = ModuleUtil.findModuleForPsiElement(element);
        if (module == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        final var pair = getLinkAndAutocompletionByRestResourceName((JsonStringLiteral) element, project, module);
        // Only the LookupElement of each pair is kept, dropping its String label.
        final List<LookupElement> collect = pair.getSecond().stream().map(p -> p.getSecond()).collect(Collectors.toList());
        // A missing target becomes null, which makes the reference unresolved while it still
        // offers completions.
        refs.add(new BcReferenceLink(element, new TextRange(1, value.length() + 1), pair.getFirst().orElse(null), collect));
        return refs.size() == 0
            ? PsiReference.EMPTY_ARRAY
            : ContainerUtil.toArray(refs, (sz) -> new PsiReference[sz]);
    }

    /**
     * Holds a precomputed target and variants, so resolve and completion do no work of their own.
     */
    public static class BcReferenceLink extends PsiReferenceBase<PsiElement> {

        final PsiElement resolve;
        final List<LookupElement> variants;

        public BcReferenceLink(@NotNull final PsiElement element, @NotNull final TextRange rangeInElement, @Nullable final PsiElement resolve, @NotNull final List<LookupElement> variants) {
            // The false passed here makes the reference non-soft, so the IDE can report a value
            // whose target is null as unresolved.
            super(element, rangeInElement, false);
            this.resolve = resolve;
            this.variants = variants;
        }

        @Override
        public @Nullable PsiElement resolve() {

            return resolve;
        }

        @Override
        public Object @NotNull [] getVariants() {

            return variants.toArray();
        }

        @Override
        public PsiElement handleElementRename(@NotNull final String newElementName) {
            // Only string literals take part in the cascade; other elements fall through to the
            // plain rename below.
            if (getElement() instanceof final JsonStringLiteral keyStringLiteral) {
                // The old value is read before super renames this literal, since afterwards there
                // would be nothing to match against in the layout.
                final String keyValue = JsonFacade.safeGetValueAsString(keyStringLiteral);

                final JsonProperty keyProperty = JsonFacade.getParentOfType(keyStringLiteral, JsonProperty.class);
                // The layout walk needs the file's top-level object, so a literal outside a
                // property or a JSON file skips it.
                if (keyProperty != null && keyProperty.getContainingFile() instanceof final JsonFile file) {
                    final JsonObject widgetTopLevelObject = JsonFacade.getTopLevelObject(file);

                    // also rename matching field keys in the widget layout
                    JWidget.visitWidgetLayoutFieldKeys(widgetTopLevelObject, layoutFieldKey -> {
                        final var layoutFieldKeyStringLiteral = (JsonStringLiteral) layoutFieldKey;
                        // Exact string equality means only layout keys spelled the same as the old
                        // value are rewritten, and each match is rewritten.
                        if (Objects.equals(JsonFacade.safeGetValueAsString(layoutFieldKeyStringLiteral), keyValue)) {
                            final var manipulator = ElementManipulators.getManipulator(layoutFieldKeyStringLiteral);
                            // Only literals with a registered manipulator are changed; the rest
                            // keep their text.
                            if (manipulator != null && layoutFieldKeyStringLiteral != null) {
                                manipulator.handleContentChange(layoutFieldKeyStringLiteral, newElementName);
                            }

                        }
                    });
                }
            }

            // The referencing literal itself is renamed last, after the layout keys.
            return super.handleElementRename(newElementName);
        }

    }

}
