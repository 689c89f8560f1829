package org.quanolin.intellij.community.view.widgets.widgetname;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.wigdet.refToOtherWidget.WidgetReferenceProvider.JsonValueToJsonValueReferenceLink;
import org.jetbrains.annotations.NotNull;

/**
 * Gives a view's widgetName literal one reference that resolves to the injected name of the widget
 * file and lists the known widgets for completion.
 */
public class ViewWidgetNameReferenceProvider extends PsiReferenceProvider {

    @Override
    public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (!(element instanceof JsonStringLiteral)) {
            return PsiReference.EMPTY_ARRAY;
        }
        List<PsiReference> refs = new ArrayList<>();
        String originalText = element.getText();
        // Every quote is removed, so the literal "grid" gives grid and the range below is 1..5.
        String value = originalText.replaceAll("\"", "");
        Project project = element.getProject();
        Module module = ModuleUtil.findModuleForPsiElement(element);
        // The widget lookup needs a module, so a literal outside any module gets no reference.
        if (module == null) {
            return PsiReference.EMPTY_ARRAY;
        }
        Pair<Optional<? extends PsiNamedElement>, List<JWidget.WidgetLookupItem>> pair =
                JWidget.getLinkAndAutocompletionByWidgetName(value, project, module);
        // Items whose pointer no longer resolves, or whose name is null, are left out of the
        // variants.
        List<LookupElement> collect = pair.getSecond().stream()
                .filter(e -> e.injectedNamedElement.getElement() != null && e.injectedNamedElement.getElement().getName() != null)
                .map(e -> {
                    List<String> lookupStrings = new ArrayList<>();
                    lookupStrings.add(e.injectedNamedElement.getElement().getName());
                    // The title is an extra lookup string, so typing the title also finds the
                    // widget.
                    if (e.title != null) {
                        lookupStrings.add(e.title);
                    }
                    return LookupElementBuilder.create(e.injectedNamedElement.getElement())
                            .withIcon(AllIcons.FileTypes.Json)
                            .withTypeText(e.getLookupText())
                            .withLookupStrings(lookupStrings);
                })
                .collect(Collectors.toList());

        // The reference is added even when unresolved, so completion still works. It is soft, like
        // the reference between widgets, so the platform does not mark an unknown name by itself.
        refs.add(new JsonValueToJsonValueReferenceLink(element, new TextRange(1, value.length() + 1), pair.getFirst().orElse(null), collect));
        return refs.size() == 0 ? PsiReference.EMPTY_ARRAY : ContainerUtil.toArray(refs, PsiReference[]::new);
    }

}
