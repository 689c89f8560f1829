/*
 * Supplies inline hints shown after JSON string values in the plugin's screen, view and widget
 * configuration files. getParameterHints takes a leaf token, moves up to its enclosing string
 * literal and tests that literal against reference patterns held by the contributor classes,
 * checked in a fixed order. The first pattern that accepts picks one private helper. Each helper
 * finds the module, asks a lookup provider for a pair of a resolved link and a list of completion
 * entries, picks the entry matching the literal, and turns it into a single InlayInfo placed at
 * the literal's end offset. No state is kept between calls, and an empty list means no hint.
 */
package org.quanolin.intellij.community.inline;

import com.intellij.codeInsight.hints.InlayInfo;
import com.intellij.codeInsight.hints.InlayParameterHintsProvider;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.quanolin.intellij.community.common.conf.JScreen;
import org.quanolin.intellij.community.common.conf.JView;
import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.quanolin.intellij.community.screen.view.ViewNameReferenceContributor;
import org.quanolin.intellij.community.view.widgets.widgetname.ViewWidgetNameReferenceContributor;
import org.quanolin.intellij.community.wigdet.fields.field.commonProps.key.FieldKeyReferenceContributor;
import org.quanolin.intellij.community.wigdet.fields.field.commonProps.key.FieldKeyReferenceProvider;
import org.quanolin.intellij.community.wigdet.options.actionGroups.action.ActionKeyReferenceContributor;
import org.quanolin.intellij.community.wigdet.options.actionGroups.action.ActionKeyReferenceProvider;
import org.quanolin.intellij.community.wigdet.options.actionGroups.actionGroup.ActionGroupKeyReferenceContributor;
import org.quanolin.intellij.community.wigdet.options.actionGroups.actionGroup.ActionGroupKeyReferenceProvider;
import org.quanolin.intellij.community.wigdet.options.layout.LayoutFieldKeyReferenceContributor;
import org.quanolin.intellij.community.wigdet.options.layout.LayoutFieldKeyReferenceProvider;
import org.jetbrains.annotations.NotNull;

public class JsonInlayParameterHintsProvider implements InlayParameterHintsProvider {

    /**
     * Returning true asks the platform to query this provider for hints even when parameter hints
     * are switched off globally, per the InlayParameterHintsProvider contract.
     */
    @Override
    public boolean canShowHintsWhenDisabled() {
        return true;
    }

    @Override
    public List<InlayInfo> getParameterHints(@NotNull PsiElement elementRaw) {
        // Only a leaf token whose parent is a string literal is handled. The composite
        // JsonStringLiteral fails the LeafPsiElement check itself, so each literal is reached
        // through its token rather than being handled a second time as the literal node.
        if (elementRaw instanceof LeafPsiElement
                && elementRaw.getParent() instanceof JsonStringLiteral) {
            JsonStringLiteral element = (JsonStringLiteral) elementRaw.getParent();

            // Order matters here: a literal accepted by several patterns only gets the hint of the
            // earliest branch, so layout field keys take precedence over widget field keys, widget
            // names, view names and actions.
            if (LayoutFieldKeyReferenceContributor.Holder.LAYOUT_FIELD_REF_PATTERN.accepts(element)) {
                return layoutFieldInlay(element);
            } else if (FieldKeyReferenceContributor.Holder.WIDGET_DTO_FIELD_REF_PATTERN.accepts(element)) {
                return widgetKeyInlay(element);
            } else if (ViewWidgetNameReferenceContributor.Holder.VIEW_WIDGET_NAME_REF_PATTERN.accepts(element)) {
                return viewWidgetNameInlay(element);
            } else if (ViewNameReferenceContributor.Holder.SCREEN_VIEW_NAME_PATTERN.accepts(element)) {
                return screenViewNameInlay(element);
            } else if (ActionKeyReferenceContributor.Holder.ACTION_FIELD_REF_PATTERN.accepts(element)) {
                // An action that resolves to nothing falls back to the action-group lookup, but
                // only if the literal also matches the group pattern. The group pattern is never
                // tried on its own outside this branch.
                List<InlayInfo> inlayInfos = widgetAction(element);
                if (inlayInfos.isEmpty()
                        && ActionGroupKeyReferenceContributor.Holder.ACTION_GROUP_REF_PATTERN.accepts(element)) {
                    inlayInfos = widgetActionGroup(element);
                }
                return inlayInfos;
            }
            // Both empty results mean "no hint"; the first is immutable and the last is a fresh
            // mutable list, and callers see no other difference.
            return Collections.emptyList();
        }
        return new ArrayList<>();
    }

    /**
     * Builds the hint for a view name used inside a screen file: the view's title read from the
     * view's own file, every level at which this screen places the view, and the tabs widget for
     * that level when there is just one. For example, title "Orders" on levels 1 and 3 gives `
     * title : "Orders", level : "1,3"`; on level 2 alone with tabs widget file "main.widget.json"
     * it gives ` title : "Orders", level : "2" -> tabs widget: "main"`.
     */
    @NotNull
    private List<InlayInfo> screenViewNameInlay(@NotNull JsonStringLiteral element) {
        // The cast relies on the literal's containing file being a JsonFile; the screen's view map
        // below is read from this file.
        JsonFile containingFile = (JsonFile) element.getContainingFile();
        Project project = element.getProject();
        Module module = ModuleUtil.findModuleForPsiElement(element);
        if (module == null) {
            return new ArrayList<>();
        }
        String currentViewName = element.getValue();
        Optional<? extends PsiNamedElement> first = JView.getLinkAndAutocompletionByViewName(
                currentViewName, project, module)
                .getFirst();
        if (first.isPresent()) {
            PsiNamedElement psiElement = first.get();
            // The resolved view element is expected inside injected JSON. Its injection host's
            // containing file is the actual view file whose top-level object holds the title. A
            // null host means no hint.
            PsiLanguageInjectionHost injectionHost = InjectedLanguageManager.getInstance(project)
                    .getInjectionHost(psiElement);

            if (injectionHost != null) {
                PsiFile file = injectionHost.getContainingFile();
                JsonFile viewFile = (JsonFile) file;

                JsonObject viewFileTopLevelObject = JsonFacade.getTopLevelObject(viewFile);
                JsonStringLiteral title = JsonFacade.safeGetPropertyValueOfType(viewFileTopLevelObject, JView.TITLE);

                // The screen map is keyed by view name, and each inner map is keyed by the integer
                // level at which that view appears.
                Map<String, Map<Integer, JsonObject>> viewsAndLevels = JScreen.getScreenViews(containingFile);
                Optional<Integer> viewLevel = Optional.empty();

                // A view name that this screen does not place anywhere, or a screen with no view
                // map, yields an empty list instead of a partial hint.
                Map<Integer, JsonObject> integerJsonObjectMap = viewsAndLevels == null ? null : viewsAndLevels.get(currentViewName);
                if(integerJsonObjectMap == null){
                    return new ArrayList<>();
                }
                // Levels are joined in the inner map's key iteration order, e.g. keys 1 and 3 give
                // "1,3". The order shown depends on that map's implementation.
                String viewLevelsCommaSeparated = integerJsonObjectMap.keySet()
                        .stream()
                        .map(String::valueOf)
                        .collect(Collectors.joining(","));
                // tabs widget is shown only when the view sits on a single level
                if(viewsAndLevels.get(currentViewName).keySet().size()==1){
                    // With exactly one key, findFirst returns that single level. With more than
                    // one, viewLevel stays empty and the tabs-widget suffix is omitted.
                    viewLevel = viewsAndLevels.get(currentViewName).keySet().stream().findFirst();
                }

                // The literal's text range includes its quotes, so the end offset puts the hint
                // right after the closing quote.
                int offset = element.getTextRange().getEndOffset();
                if (offset > 0) {
                    // Unlike the other helpers, this hint passes true for the blacklist-filter
                    // flag, so the user's hint blacklist applies to it. The default list from
                    // getDefaultBlackList is empty. A missing tabs widget turns the suffix into an
                    // empty string instead of dropping the hint.
                    return List.of(
                            new InlayInfo(
                                    " title : \"" + JsonFacade.safeGetValue(title) +
                                            "\", level : \"" + viewLevelsCommaSeparated + "\"" + viewLevel.map(
                                            lvl -> JScreen.getTabsWidgetNameByLevel(lvl, project, module)
                                                    .map(widget -> " -> tabs widget: " + "\"" + widget.replace(".widget.json", "") + "\"")
                                                    .orElse("")
                                    ).orElse(""),
                                    element.getTextRange().getEndOffset(),
                                    false,
                                    true,
                                    true,
                                    null
                            ));
                }
            }
        }
        return Collections.emptyList();
    }


    /**
     * Resolves an action-group key and shows the rendered completion text for it. A hint needs
     * both a resolved link and a non-empty completion list.
     */
    @NotNull
    private List<InlayInfo> widgetActionGroup(@NotNull JsonStringLiteral element) {
        Project project = element.getProject();
        Module module = ModuleUtil.findModuleForPsiElement(element);
        if (module == null) {
            return new ArrayList<>();
        }

        Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> linkAndAutocompletionByActionGroupName =
                ActionGroupKeyReferenceProvider.getLinkAndAutocompletionByActionGroupName(
                        element, project, module);

        Optional<? extends PsiElement> link = linkAndAutocompletionByActionGroupName.getFirst();
        List<Pair<String, LookupElement>> autoCompletion = linkAndAutocompletionByActionGroupName.getSecond();

        if (link.isPresent() && !autoCompletion.isEmpty()) {
            // The first completion entry whose key equals the literal's value wins, so duplicate
            // keys show the earliest entry.
            Optional<Pair<String, LookupElement>> linkInfo = autoCompletion.stream()
                    .filter(e -> JsonFacade.getValue(element).equals(e.getFirst())).findFirst();
            if (linkInfo.isPresent()) {
                LookupElement second = linkInfo.get().getSecond();
                // Rendering the lookup element into a fresh presentation fills in the same type
                // and tail text the completion popup would show.
                LookupElementPresentation presentation = new LookupElementPresentation();
                second.renderElement(presentation);

                int offset = element.getTextRange().getEndOffset();
                if (offset > 0) {
                    return List.of(
                            new InlayInfo(
                                    (presentation.getTypeText() + Optional.ofNullable(presentation.getTailText())
                                            .map(e -> " " + e)
                                            .orElse("")).replace("null:", ""),
                                    element.getTextRange().getEndOffset(),
                                    false,
                                    false,
                                    true,
                                    null
                            ));
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Same steps as the action-group helper, but resolved through the action provider. An empty
     * result here is what triggers the action-group fallback in getParameterHints.
     */
    @NotNull
    private List<InlayInfo> widgetAction(@NotNull JsonStringLiteral element) {
        Project project = element.getProject();
        Module module = ModuleUtil.findModuleForPsiElement(element);
        if (module == null) {
            return new ArrayList<>();
        }
        Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> linkAndAutocompletionByActionName =
                ActionKeyReferenceProvider.getLinkAndAutocompletionByActionName(
                        element, project, module);
        Optional<? extends PsiElement> link = linkAndAutocompletionByActionName.getFirst();
        List<Pair<String, LookupElement>> autoCompletion = linkAndAutocompletionByActionName.getSecond();
        // Without both a link and completion entries there is nothing to describe, so the method
        // returns an empty list. That empty list also opens the fallback.
        if (link.isPresent() && !autoCompletion.isEmpty()) {
            Optional<Pair<String, LookupElement>> linkInfo = autoCompletion.stream()
                    .filter(e -> JsonFacade.getValue(element).equals(e.getFirst())).findFirst();
            if (linkInfo.isPresent()) {
                LookupElement second = linkInfo.get().getSecond();
                LookupElementPresentation presentation = new LookupElementPresentation();
                second.renderElement(presentation);

                int offset = element.getTextRange().getEndOffset();
                if (offset > 0) {
                    return List.of(
                            new InlayInfo(
                                    (presentation.getTypeText() + Optional.ofNullable(presentation.getTailText())
                                            .map(e -> " " + e)
                                            .orElse("")).replace("null:", ""),
                                    element.getTextRange().getEndOffset(),
                                    false,
                                    false,
                                    true,
                                    null
                            ));
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Same steps for a field key referenced from a widget layout. The lookup provider resolves the
     * key among the widget's fields.
     */
    @NotNull
    private List<InlayInfo> layoutFieldInlay(@NotNull JsonStringLiteral element) {
        Project project = element.getProject();
        Module module = ModuleUtil.findModuleForPsiElement(element);
        if (module == null) {
            return new ArrayList<>();
        }

        Pair<Optional<? extends PsiElement>, List<Pair<String, ? extends LookupElement>>>
                linkAndAutocompletion
                = LayoutFieldKeyReferenceProvider.getLinkAndAutocompletionByWidgetFieldName(
                element, project, module);

        Optional<? extends PsiElement> link = linkAndAutocompletion.getFirst();
        List<Pair<String, ? extends LookupElement>> autoCompletion = linkAndAutocompletion.getSecond();

        if (link.isPresent() && !autoCompletion.isEmpty()) {
            // The literal's value is compared with each entry key as a whole string, so a partly
            // typed key shows no hint.
            Optional<Pair<String, ? extends LookupElement>> linkInfo = autoCompletion.stream()
                    .filter(e -> JsonFacade.getValue(element).equals(e.getFirst())).findFirst();
            if (linkInfo.isPresent()) {
                LookupElement second = linkInfo.get().getSecond();
                LookupElementPresentation presentation = new LookupElementPresentation();
                second.renderElement(presentation);

                int offset = element.getTextRange().getEndOffset();
                if (offset > 0) {
                    // This variant reuses the checked offset as the hint position instead of
                    // asking the text range again.
                    return List.of(
                            new InlayInfo(
                                    (presentation.getTypeText() + Optional.ofNullable(presentation.getTailText())
                                            .map(e -> " " + e)
                                            .orElse("")).replace("null:", ""),
                                    offset,
                                    false,
                                    false,
                                    true,
                                    null
                            ));
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Same steps for a widget field key, resolved through the field-key provider. The link here is
     * a named element, and unlike the other lookup helpers there is no offset guard.
     */
    @NotNull
    private List<InlayInfo> widgetKeyInlay(@NotNull JsonStringLiteral element) {
        Project project = element.getProject();
        Module module = ModuleUtil.findModuleForPsiElement(element);
        if (module == null) {
            return new ArrayList<>();
        }
        Pair<Optional<? extends PsiNamedElement>, List<Pair<String, ? extends LookupElement>>>
                linkAndAutocompletion
                = FieldKeyReferenceProvider.getLinkAndAutocompletionByRestResourceName(
                element, project, module);

        Optional<? extends PsiNamedElement> link = linkAndAutocompletion.getFirst();
        List<Pair<String, ? extends LookupElement>> autoCompletion = linkAndAutocompletion.getSecond();

        if (link.isPresent() && !autoCompletion.isEmpty()) {
            // Matching is on the literal's unquoted value against the completion key. A value with
            // no matching key gives an empty list even when the link resolved.
            Optional<Pair<String, ? extends LookupElement>> linkInfo = autoCompletion.stream()
                    .filter(e -> JsonFacade.getValue(element).equals(e.getFirst())).findFirst();
            if (linkInfo.isPresent()) {
                LookupElement second = linkInfo.get().getSecond();
                LookupElementPresentation presentation = new LookupElementPresentation();
                second.renderElement(presentation);

                return List.of(
                        new InlayInfo(
                                (presentation.getTypeText() + Optional.ofNullable(presentation.getTailText())
                                        .map(e -> " " + e)
                                        .orElse("")).replace("null:", ""),
                                element.getTextRange().getEndOffset(),
                                false,
                                false,
                                true,
                                null
                        )
                );
            }
        }
        return Collections.emptyList();
    }

    /**
     * Builds the hint for a widget name referenced from a view. The matching completion item is
     * found by comparing the name of each item's injected element with the name of the resolved
     * link, not with the literal's raw value.
     */
    @NotNull
    private List<InlayInfo> viewWidgetNameInlay(@NotNull JsonStringLiteral element) {
        Project project = element.getProject();
        Module module = ModuleUtil.findModuleForPsiElement(element);
        if (module == null) {
            return new ArrayList<>();
        }
        Pair<Optional<? extends PsiNamedElement>, List<JWidget.WidgetLookupItem>> linkAndAutocompletionByWidgetName =
                JWidget.getLinkAndAutocompletionByWidgetName(
                        element.getValue(), project, module);
        Optional<? extends PsiNamedElement> first = linkAndAutocompletionByWidgetName.getFirst();
        if (first.isPresent()) {
            Optional<JWidget.WidgetLookupItem> ref = linkAndAutocompletionByWidgetName.getSecond()
                    .stream()
                    .filter(e -> e.injectedNamedElement.getElement() != null
                            && Objects.equals(e.injectedNamedElement.getElement().getName(), first.get().getName()))
                    .findFirst();
            if (ref.isPresent()) {
                // The whole hint text comes from the widget lookup item's own inlay string. No
                // type or tail rendering happens in this method.
                return List.of(
                        new InlayInfo(
                                ref.get().getInlayString(),
                                element.getTextRange().getEndOffset(),
                                false,
                                false,
                                true,
                                null
                        )
                );
            }
        }
        return Collections.emptyList();
    }

    /**
     * An empty default blacklist means no hint from this provider is suppressed unless the user
     * adds entries.
     */
    @NotNull
    @Override
    public Set<String> getDefaultBlackList() {
        return new HashSet<>();
    }

}
