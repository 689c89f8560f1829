package org.quanolin.intellij.community.wigdet.options.layout;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.quanolin.intellij.community.wigdet.bc.BcReferenceProvider.BcReferenceLink;
import org.jetbrains.annotations.NotNull;

/**
 * Gives a layout fieldKey literal one reference to the key of the field with the same name in the
 * same widget file. Every field key of the widget is offered for completion.
 */
public class LayoutFieldKeyReferenceProvider extends PsiReferenceProvider {

    /**
     * The fields are looked up in the file that holds the literal. The link is the value literal of
     * the field's key property, so navigation lands on the key itself and rename never reaches the
     * property name "key". Each variant is paired with its key string; its type text is the field
     * type and its tail text the title and label.
     */
    @NotNull
    public static Pair<Optional<? extends PsiElement>, List<Pair<String, ? extends LookupElement>>> getLinkAndAutocompletionByWidgetFieldName(
            @NotNull final JsonStringLiteral element,
            @NotNull final Project project,
            @NotNull final Module module) {
        final Pair<Optional<? extends PsiElement>, List<Pair<String, ? extends LookupElement>>> pair =
                JWidget.getLinkAndAutocompletionByWidgetFieldName((JsonFile) element.getContainingFile(), JsonFacade.getValue(element), project, module);
        final Optional<? extends PsiElement> link = pair.getFirst()
                .map(e -> e instanceof JsonProperty keyProperty ? keyProperty.getValue() : e);
        return Pair.pair(link, pair.getSecond());
    }

    @Override
    public PsiReference @NotNull [] getReferencesByElement(@NotNull final PsiElement element, @NotNull final ProcessingContext context) {
        if (!(element instanceof JsonStringLiteral)) {
            return PsiReference.EMPTY_ARRAY;
        }

        final List<PsiReference> refs = new ArrayList<>();

        final String originalText = element.getText();
        // Removes every double quote, so for the text "\"name\"" the value is "name" (length 4).
        final String value = originalText.replaceAll("\"", "");

        final Project project = element.getProject();

        // Without a module no reference is produced, as for the other widget references.
        final Module module = ModuleUtil.findModuleForPsiElement(element);
        if (module == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        final var pair = getLinkAndAutocompletionByWidgetFieldName((JsonStringLiteral) element, project, module);
        final List<LookupElement> collect = pair.getSecond().stream().<LookupElement>map(e -> e.getSecond()).collect(Collectors.toList());
        // Range 1 to length+1 skips the opening quote: (1, 5) for "name". The reference is added
        // even when the target is null, so completion variants are still offered. It is not soft:
        // a layout key must name a field of the same widget.
        refs.add(new BcReferenceLink(element, new TextRange(1, value.length() + 1), pair.getFirst().orElse(null), collect));
        return refs.size() == 0
            ? PsiReference.EMPTY_ARRAY
            : ContainerUtil.toArray(refs, PsiReference[]::new);
    }

}
