/*
 * Injects SimpleLanguage, with an empty prefix and suffix, into JSON values accepted by the
 * widget, view, screen or SQL business-component name-reference patterns, so those meta-file names
 * become SimpleLanguage elements. getInjectedName reads the injected element back out of such a
 * value by delegating to the action injector's lookup.
 */
package org.quanolin.intellij.community.injection;

import com.intellij.json.psi.JsonValue;
import com.intellij.lang.injection.general.Injection;
import com.intellij.lang.injection.general.LanguageInjectionContributor;
import com.intellij.lang.injection.general.SimpleInjection;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.quanolin.intellij.community.common.conf.JScreen;
import org.quanolin.intellij.community.common.conf.JView;
import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.conf.SQLBcUtil;
import org.quanolin.intellij.community.language.SimpleLanguage;
import org.quanolin.intellij.community.language.SimpleNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

//TODO: filter etc names
public final class SimpleLangToMetaFilesValueInjector implements LanguageInjectionContributor { // NOPMD
    /**
     * Null when name is null, is not an injection host, or has no injected file.
     */
    @Nullable
    public static SimpleNamedElement getInjectedName(@NotNull final Project project, @NotNull final com.intellij.openapi.module.Module module, @Nullable final JsonValue name) { // NOPMD
        return SimpleLangToPlatformActionInjector.getInjectedNameIdentifierOwner(project, module, name);
    }

    public Injection getInjection(@NotNull final PsiElement context) { // NOPMD
        // Acceptance by any one of the four patterns is enough. An element matched by none of them
        // gets no injection.
        if (!(JWidget.WIDGET_NAME_REF_PATTERN.accepts(context)
            || JView.VIEW_NAME_REF_PATTERN.accepts(context)
            || JScreen.SCREEN_NAME_REF_PATTERN.accepts(context)
            || SQLBcUtil.SQL_BC_NAME_REF_PATTERN.accepts(context)
        )
        ) {
            return null;
        }
        return new SimpleInjection(SimpleLanguage.INSTANCE, "", "", null);
    }
}
