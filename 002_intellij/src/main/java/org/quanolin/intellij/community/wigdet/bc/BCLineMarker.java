/*
 * Adds a left-aligned gutter icon to JSON string literals accepted by
 * BCReferenceContributor.Holder.WIDGET_BC_REF_PATTERN, so the user can jump to what the literal's
 * unquoted text names. The target comes from BcUtil.getLinkAndAutocompletionByBc, the same call
 * BcReferenceProvider uses for its reference, but here it runs lazily, only when the platform asks
 * for navigation targets.
 */
package org.quanolin.intellij.community.wigdet.bc;

import com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo;
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerProvider;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.navigation.NavigationGutterIconBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.quanolin.intellij.community.common.util.BcUtil;
import org.jetbrains.annotations.NotNull;

public class BCLineMarker extends RelatedItemLineMarkerProvider {

    @Override
    protected void collectNavigationMarkers(@NotNull PsiElement leaf, @NotNull Collection<? super RelatedItemLineMarkerInfo<?>> result) {


        // The marker hangs on the leaf token and the literal is reached as its parent, because the
        // platform offers leaf elements here; checking the parent type first keeps the pattern
        // test off every other token.
        if (leaf instanceof LeafPsiElement && leaf.getParent() instanceof JsonStringLiteral) {
            PsiElement element = leaf.getParent();
            if (!BCReferenceContributor.Holder.WIDGET_BC_REF_PATTERN.accepts(element)) {
                return;
            }
            // Every double quote is stripped, so the literal "abc" gives abc as the lookup key.
            String value = element.getText().replaceAll("\"", "");
            RelatedItemLineMarkerInfo<PsiElement> marker =
                    NavigationGutterIconBuilder.create(AllIcons.Nodes.Weblistener)
                            .setAlignment(GutterIconRenderer.Alignment.LEFT)
                            .setTargets(NotNullLazyValue.createValue(
                                            () -> {
                                                @NotNull Project project = element.getProject();
                                                Module module = ModuleUtil.findModuleForPsiElement(element);
                                                // With no module for the element there is nothing to
                                                // search, so navigation gets an empty target list.
                                                if (module == null) {
                                                    return List.of();
                                                }
                                                Pair<Optional<PsiNamedElement>, List<Pair<String, ? extends LookupElement>>> pair
                                                        = BcUtil.getLinkAndAutocompletionByBc(value, project, module);
                                                Optional<? extends PsiNamedElement> first = pair.getFirst();
                                                // Only the first half of the pair, the resolved
                                                // element, is used here; the completion half is
                                                // ignored.
                                                if (first.isPresent()) {
                                                    return List.of((PsiNamedElement) first.get());
                                                } else {
                                                    return List.of();
                                                }
                                            }
                                    )
                            )
                            .setTooltipText("Navigate to definition")
                            .createLineMarkerInfo(leaf);

            result.add(marker);
        }
    }

}
