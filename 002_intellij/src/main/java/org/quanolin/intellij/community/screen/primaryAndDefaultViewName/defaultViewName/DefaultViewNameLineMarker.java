/*
 * Puts a navigation icon in the gutter next to each default view name string in screen JSON. It
 * anchors on the literal's leaf token and checks the enclosing literal against the shared
 * default-view-name pattern. The target is resolved lazily: the literal's value is looked up
 * through JScreen, and the value of the matching view name property becomes the target.
 */
package org.quanolin.intellij.community.screen.primaryAndDefaultViewName.defaultViewName;

import com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo;
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerProvider;
import com.intellij.codeInsight.navigation.NavigationGutterIconBuilder;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;

import java.util.Collection;
import java.util.List;

import org.quanolin.intellij.community.common.conf.JScreen;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.quanolin.intellij.community.icons.PlatformIcons;
import org.quanolin.intellij.community.screen.primaryAndDefaultViewName.PrimaryAndDefaultViewNameReferenceContributor;
import org.jetbrains.annotations.NotNull;

public class DefaultViewNameLineMarker extends RelatedItemLineMarkerProvider {

  protected void collectNavigationMarkers(@NotNull PsiElement leaf,
          @NotNull Collection<? super RelatedItemLineMarkerInfo<?>> result) {

    // The marker is attached to the leaf token, not to the literal, so each literal yields at most
    // one marker. The literal is the leaf's parent.
    if (!(leaf instanceof LeafPsiElement)) {
      return;
    }
    PsiElement parent = leaf.getParent();
    if (!(parent instanceof JsonStringLiteral)) {
      return;
    }
    JsonStringLiteral element = (JsonStringLiteral) parent;
    // The pattern is tested on the string literal, because it describes property values, not
    // tokens.
    if (!PrimaryAndDefaultViewNameReferenceContributor.Holder.SCREEN_DEFAULT_VIEW_NAME_REF_PATTERN.accepts(element)) {
      return;
    }

    // The icon is added even when no matching view name exists; in that case the target list is
    // empty.
    RelatedItemLineMarkerInfo<PsiElement> navigateToScreenMarker = NavigationGutterIconBuilder
        .create(PlatformIcons.webNavigation)
        .setAlignment(GutterIconRenderer.Alignment.LEFT)
        .setTargets(
            NotNullLazyValue.createValue(
                () -> {
                  // This runs only when the targets are first needed, so the lookup costs nothing
                  // while markers are merely collected.
                  JsonProperty viewNamePropertyForDefaultViewName = JScreen.getViewNamePropertyForDefaultViewNameByName(leaf, JsonFacade.getValue(element));
                  if (viewNamePropertyForDefaultViewName != null) {
                    // Navigation lands on the property's value, not on its name.
                    return List.of(viewNamePropertyForDefaultViewName.getValue());
                  }
                  return List.of();
                }
            )
        )
        .setTooltipText("Navigate to definition")
        .createLineMarkerInfo(leaf);
    result.add(navigateToScreenMarker);
  }


}
