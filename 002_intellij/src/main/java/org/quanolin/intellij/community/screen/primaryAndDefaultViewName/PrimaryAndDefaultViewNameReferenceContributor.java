/*
 * Registers two reference providers on the string values of two screen JSON properties: primary
 * view name and default view name. Each provider is bound to an element pattern built from the
 * property name and the ".screen.json" string. The default-view-name pattern is a public static
 * field, so the inspection and the gutter marker in this package test elements against the same
 * pattern.
 */
package org.quanolin.intellij.community.screen.primaryAndDefaultViewName;

import com.intellij.json.psi.JsonValue;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;

import java.util.List;

import org.quanolin.intellij.community.common.conf.JScreen;
import org.quanolin.intellij.community.common.util.Common;
import org.quanolin.intellij.community.screen.primaryAndDefaultViewName.defaultViewName.DefaultViewNameReferenceProvider;
import org.quanolin.intellij.community.screen.primaryAndDefaultViewName.primaryViewName.PrimaryViewNameReferenceProvider;
import org.jetbrains.annotations.NotNull;

public class PrimaryAndDefaultViewNameReferenceContributor extends PsiReferenceContributor {

  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    registrar.registerReferenceProvider(Holder.SCREEN_PRIMARY_VIEW_NAME_REF_PATTERN, new PrimaryViewNameReferenceProvider(false));
    // Both providers receive false; the DefaultViewNameReferenceProvider constructor does not use
    // its argument.
    registrar.registerReferenceProvider(Holder.SCREEN_DEFAULT_VIEW_NAME_REF_PATTERN, new DefaultViewNameReferenceProvider(false));
  }


  /**
   * The patterns are built once, when this class is initialised, and every user shares them.
   */
  public static class Holder {

    public static final PsiElementPattern.Capture<JsonValue> SCREEN_PRIMARY_VIEW_NAME_REF_PATTERN
        = Common.createPropertyValuePattern(List.of(JScreen.PRIMARY_VIEW_NAME.getName()), ".screen.json");

    public static final PsiElementPattern.Capture<JsonValue> SCREEN_DEFAULT_VIEW_NAME_REF_PATTERN
        = Common.createPropertyValuePattern(List.of(JScreen.DEFAULT_VIEW_NAME.getName()), ".screen.json");

  }

}
