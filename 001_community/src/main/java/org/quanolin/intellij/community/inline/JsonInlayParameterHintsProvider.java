/*
 * Builds IntelliJ inlay hints that appear after JSON string values in the plugin's screen, view
 * and widget configuration files. getParameterHints tests the string literal that holds the
 * current leaf against a chain of reference patterns, and sends it to one builder for each kind of
 * value. Each builder resolves the value through a lookup helper that returns a link plus
 * autocompletion entries. It then turns the matching entry, or the view or widget data, into a
 * single InlayInfo placed at the literal's end offset. A builder returns an empty list when the
 * module, the link or a matching entry is missing.
 */
package org.quanolin.intellij.community.inline;

import static com.intellij.openapi.module.ModuleUtil.findModuleForPsiElement;
import static java.util.Collections.emptyList;

import com.intellij.codeInsight.hints.InlayInfo;
import com.intellij.codeInsight.hints.InlayParameterHintsProvider;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.quanolin.intellij.community.wigdet.fields.field.type.time.TimeFormatContributor;
import org.quanolin.intellij.community.wigdet.fields.field.type.time.TimeFormatVariant;
import org.quanolin.intellij.community.wigdet.options.actionGroups.action.ActionKeyReferenceContributor;
import org.quanolin.intellij.community.wigdet.options.actionGroups.action.ActionKeyReferenceProvider;
import org.quanolin.intellij.community.wigdet.options.actionGroups.actionGroup.ActionGroupKeyReferenceContributor;
import org.quanolin.intellij.community.wigdet.options.actionGroups.actionGroup.ActionGroupKeyReferenceProvider;
import org.quanolin.intellij.community.wigdet.options.layout.LayoutFieldKeyReferenceContributor;
import org.quanolin.intellij.community.wigdet.options.layout.LayoutFieldKeyReferenceProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless provider: every hint is recomputed from the PSI and the module on each call, so no
 * caches need invalidating when config files change.
 */
@SuppressWarnings("UnstableApiUsage")
public class JsonInlayParameterHintsProvider implements InlayParameterHintsProvider {

  @Override
  public boolean canShowHintsWhenDisabled() {
    // Returning true reports to the platform that these hints may be shown even when parameter
    // hints are switched off.
    return true;
  }

  @Override
  public List<InlayInfo> getParameterHints(@NotNull PsiElement elementRaw) {
    // Only the leaf token inside a string literal is handled, so each literal yields at most one
    // hint rather than one for the leaf and another for the literal itself.
    if (elementRaw instanceof LeafPsiElement && elementRaw.getParent() instanceof JsonStringLiteral element) {

      // The first pattern that accepts the literal wins, so a value matching several patterns only
      // gets the hint of the earliest branch; reordering these checks changes which hint appears.
      if (LayoutFieldKeyReferenceContributor.Holder.LAYOUT_FIELD_REF_PATTERN.accepts(element)) {
        return layoutFieldInlay(element);
      } else if (FieldKeyReferenceContributor.Holder.WIDGET_DTO_FIELD_REF_PATTERN.accepts(element)) {
        return widgetKeyInlay(element);
      } else if (ViewWidgetNameReferenceContributor.Holder.VIEW_WIDGET_NAME_REF_PATTERN.accepts(element)) {
        return viewWidgetNameInlay(element);
      } else if (ViewNameReferenceContributor.Holder.SCREEN_VIEW_NAME_PATTERN.accepts(element)) {
        return screenViewNameInlay(element);
      } else if (ActionKeyReferenceContributor.Holder.ACTION_FIELD_REF_PATTERN.accepts(element)) {
        // Action lookup runs first; the action-group lookup is tried only when it found nothing
        // and the literal also fits the action-group pattern.
        var inlayInfos = widgetAction(element);
        if (inlayInfos.isEmpty()) {
          if (ActionGroupKeyReferenceContributor.Holder.ACTION_GROUP_REF_PATTERN.accepts(element)) {
            inlayInfos = widgetActionGroup(element);
          }
        }
        return inlayInfos;
      } else if (TimeFormatContributor.Holder.TIME_FIELD_PATTERN.accepts(element)) {
        return timeFormatInlay(element);
      }
      // A string literal matched by no pattern gets no hint.
      return emptyList();
    }
    // Any element that is not a leaf inside a string literal gets no hint.
    return new ArrayList<>();
  }

  /**
   * For a view name inside a screen file, shows the view's title, the comma-joined levels at which
   * this screen places that view, and the tabs widget for that level when exactly one level
   * exists.
   */
  @NotNull
  private List<InlayInfo> screenViewNameInlay(@NotNull JsonStringLiteral element) {

    // The cast relies on the screen view pattern only matching literals inside JSON files.
    var containingFile = (JsonFile) element.getContainingFile();
    var project = element.getProject();

    // Every builder needs a module, because the lookups search within the module.
    var module = findModuleForPsiElement(element);
    if (module == null) {
      return new ArrayList<>();
    }

    final String currentViewName = element.getValue();
    var viewLinkInfo = JView.getLinkAndAutocompletionByViewName(currentViewName,
        project,
        module);
    // The resolved name element sits in injected language, so the injection host is used to reach
    // the real view file and read its title.
    Optional<? extends PsiNamedElement> first = viewLinkInfo.getFirst();
    if (first.isPresent()) {
      PsiNamedElement psiElement = first.get();
      InjectedLanguageManager injectedLanguageManager = InjectedLanguageManager.getInstance(project);
      PsiLanguageInjectionHost injectionHost = injectedLanguageManager.getInjectionHost(psiElement);
      // Without an injection host, the view file cannot be reached and no hint is produced.
      if (injectionHost != null) {

        PsiFile file = injectionHost.getContainingFile();
        JsonFile viewFile = (JsonFile) file;

        JsonObject viewFileTopLevelObject = JsonFacade.getTopLevelObject(viewFile);

        var title = JsonFacade.safeGetPropertyValueOfType(viewFileTopLevelObject,
            JView.TITLE);
        // Maps each view name used by this screen to its levels, and each level to the JSON object
        // declaring the view there.
        final Map<String, Map<Integer, JsonObject>> viewsAndLevels =
            JScreen.getScreenViews(containingFile);
        Optional<Integer> viewLevel = Optional.empty();

        // No hint when the screen has no view data or does not list this view name.
        Map<Integer, JsonObject> integerJsonObjectMap = viewsAndLevels == null ? null : viewsAndLevels.get(currentViewName);
        if (integerJsonObjectMap == null) {
          return new ArrayList<>();
        }
        // Levels are joined in the key set's iteration order, for example levels 1 and 3 give
        // "1,3".
        String viewLevelsCommaSeparated =  integerJsonObjectMap.keySet()
            .stream()
            .map(String::valueOf)
            .collect(Collectors.joining(","));

        // The tabs widget is only looked up when the view sits at a single level, because with
        // several levels it would be unclear which one to use.
        if (viewsAndLevels.get(currentViewName)
            .keySet()
            .size() == 1) {
          viewLevel = viewsAndLevels.get(currentViewName)
              .keySet()
              .stream()
              .findFirst();
        }

        int offset = element.getTextRange()
            .getEndOffset();
        if (offset > 0) {
          // Example: title "Orders", single level 2, and tabs widget file "orderTabs.widget.json"
          // give ` title : "Orders", level : "2" -> tabs widget: "orderTabs"`; with levels 1 and 3
          // the tabs part is omitted. The fourth InlayInfo argument is true here, while every
          // other builder passes false.
          return List.of(new InlayInfo(" title : \"" + JsonFacade.safeGetValueAsString(title) + "\", level : \"" + viewLevelsCommaSeparated + "\"" + viewLevel.map(lvl -> {
            Optional<String> tabsWidgetNameByLevel = JScreen.getTabsWidgetNameByLevel(lvl,
                project,
                module);
            return tabsWidgetNameByLevel.map(widget -> " -> tabs widget: \"" + widget.replace(".widget.json",
                    "") + "\"")
                .orElse("");
          })
              .orElse(""),
              element.getTextRange()
                  .getEndOffset(),
              false,
              true,
              true,
              null));
        }
      }

    }
    return emptyList();
  }

  /**
   * Resolves an action-group key through the action-group provider and shows how the matching
   * completion entry would render.
   */
  @NotNull
  private List<InlayInfo> widgetActionGroup(@NotNull JsonStringLiteral element) {

    var project = element.getProject();

    var module = findModuleForPsiElement(element);
    if (module == null) {
      return new ArrayList<>();
    }

    var linkAndAutocompletionByActionGroupName =
        ActionGroupKeyReferenceProvider.getLinkAndAutocompletionByActionGroupName(element,
            project,
            module);
    Optional<? extends PsiElement> link = linkAndAutocompletionByActionGroupName.getFirst();
    List<Pair<String, LookupElement>> autoCompletion = linkAndAutocompletionByActionGroupName.getSecond();
    // Both a resolved link and at least one completion entry are required; the entry used is the
    // first whose key equals the literal's value exactly.
    if (link.isPresent() && !autoCompletion.isEmpty()) {
      var linkInfo = autoCompletion.stream()
          .filter(e -> JsonFacade.getValue(element)
              .equals(e.getFirst()))
          .findFirst();
      if (linkInfo.isPresent()) {
        var second = linkInfo.get().getSecond();
        var presentation = new LookupElementPresentation();
        // Rendering into a fresh presentation is how the entry's type text and tail text are
        // obtained for the hint.
        second.renderElement(presentation);
        int offset = element.getTextRange()
            .getEndOffset();
        if (offset > 0) {
          // Text is the type text, then a space and the tail text if the tail is non-null; every
          // "null:" substring is then removed. Example: type "GROUP", tail "(3)" gives "GROUP
          // (3)"; a null tail gives "GROUP".
          return List.of(new InlayInfo((presentation.getTypeText() + Optional.ofNullable(presentation.getTailText())
              .map(e -> " " + e)
              .orElse("")).replace("null:",
                  ""),
              element.getTextRange()
                  .getEndOffset(),
              false,
              false,
              true,
              null));
        }
      }
    }
    return emptyList();
  }

  /**
   * Same steps as widgetActionGroup but resolved through the action provider; an empty result lets
   * getParameterHints try the action-group lookup instead.
   */
  @NotNull
  private List<InlayInfo> widgetAction(@NotNull JsonStringLiteral element) {
    var project = element.getProject();

    var module = findModuleForPsiElement(element);
    if (module == null) {
      return new ArrayList<>();
    }

    var linkAndAutocompletionByActionName = ActionKeyReferenceProvider.getLinkAndAutocompletionByActionName(
        element,
        project,
        module);
    Optional<? extends PsiElement> link = linkAndAutocompletionByActionName.getFirst();
    List<Pair<String, LookupElement>> autoCompletion = linkAndAutocompletionByActionName.getSecond();
    if (link.isPresent() && !autoCompletion.isEmpty()) {
      var linkInfo = autoCompletion.stream()
          .filter(e -> JsonFacade.getValue(element)
              .equals(e.getFirst()))
          .findFirst();
      if (linkInfo.isPresent()) {
        var second = linkInfo.get().getSecond();
        var presentation = new LookupElementPresentation();
        second.renderElement(presentation);
        int offset = element.getTextRange()
            .getEndOffset();
        if (offset > 0) {
          return List.of(new InlayInfo((presentation.getTypeText() + Optional.ofNullable(presentation.getTailText())
              .map(e -> " " + e)
              .orElse("")).replace("null:",
                  ""),
              element.getTextRange()
                  .getEndOffset(),
              false,
              false,
              true,
              null));
        }
      }
    }
    return emptyList();
  }

  /**
   * Resolves a layout field key through the layout provider and renders the completion entry whose
   * key equals the value, in the same way as the action builders.
   */
  @NotNull
  private List<InlayInfo> layoutFieldInlay(@NotNull JsonStringLiteral element) {
    var project = element.getProject();
    var module = findModuleForPsiElement(element);
    if (module == null) {
      return new ArrayList<>();
    }

    var linkAndAutocompletionByFieldName =
        LayoutFieldKeyReferenceProvider.getLinkAndAutocompletionByWidgetFieldName(element,
            project,
            module);
    Optional<? extends PsiElement> link = linkAndAutocompletionByFieldName.getFirst();
    List<Pair<String, ? extends LookupElement>> autoCompletion = linkAndAutocompletionByFieldName.getSecond();
    if (link.isPresent() && !autoCompletion.isEmpty()) {
      var linkInfo = autoCompletion.stream()
          .filter(e -> JsonFacade.getValue(element)
              .equals(e.getFirst()))
          .findFirst();
      if (linkInfo.isPresent()) {
        var second = linkInfo.get()
            .getSecond();
        var presentation = new LookupElementPresentation();
        second.renderElement(presentation);
        int offset = element.getTextRange()
            .getEndOffset();
        if (offset > 0) {
          // The offset checked above is reused as the hint position.
          return List.of(new InlayInfo((presentation.getTypeText() + Optional.ofNullable(presentation.getTailText())
              .map(e -> " " + e)
              .orElse("")).replace("null:",
                  ""),
              offset,
              false,
              false,
              true,
              null));
        }
      }
    }
    return emptyList();
  }

  /**
   * Resolves a widget field key through the field key provider; unlike the other completion-based
   * builders, it places the hint without checking the offset.
   */
  @NotNull
  private List<InlayInfo> widgetKeyInlay(@NotNull JsonStringLiteral element) {
    var project = element.getProject();

    var module = findModuleForPsiElement(element);
    if (module == null) {
      return new ArrayList<>();
    }

    var linkAndAutocompletionByFieldName =
        FieldKeyReferenceProvider.getLinkAndAutocompletionByRestResourceName(element,
            project,
            module);
    Optional<? extends PsiElement> link = linkAndAutocompletionByFieldName.getFirst();
    List<Pair<String, ? extends LookupElement>> autoCompletion = linkAndAutocompletionByFieldName.getSecond();
    if (link.isPresent() && !autoCompletion.isEmpty()) {
      var linkInfo = autoCompletion.stream()
          .filter(e -> JsonFacade.getValue(element)
              .equals(e.getFirst()))
          .findFirst();
      if (linkInfo.isPresent()) {
        var second = linkInfo.get().getSecond();
        var presentation = new LookupElementPresentation();
        second.renderElement(presentation);
        return List.of(new InlayInfo((presentation.getTypeText() + Optional.ofNullable(presentation.getTailText())
            .map(e -> " " + e)
            .orElse("")).replace("null:",
                ""),
            element.getTextRange()
                .getEndOffset(),
            false,
            false,
            true,
            null));
      }
    }
    return emptyList();
  }

  /**
   * Resolves a widget name and shows that widget's own inlay string.
   */
  @NotNull
  private List<InlayInfo> viewWidgetNameInlay(@NotNull JsonStringLiteral element) {
    var project = element.getProject();

    var module = findModuleForPsiElement(element);
    if (module == null) {
      return new ArrayList<>();
    }

    var widgetName = element.getValue();
    var widgetLinkInfo = JWidget.getLinkAndAutocompletionByWidgetName(widgetName,
        project,
        module);
    Optional<? extends PsiNamedElement> link = widgetLinkInfo.getFirst();
    // The lookup item used is the first whose injected element still resolves and has the same
    // name as the linked element; items that no longer resolve are skipped.
    if (link.isPresent()) {
      Optional<JWidget.WidgetLookupItem> ref = widgetLinkInfo.getSecond()
          .stream()
          .filter(e -> e.injectedNamedElement.getElement() != null && Objects.equals(e.injectedNamedElement.getElement()
                  .getName(),
              link.get()
                  .getName()))
          .findFirst();
      if (ref.isPresent()) {
        return List.of(new InlayInfo(ref
            .get()
            .getInlayString(),
            element.getTextRange()
                .getEndOffset(),
            false,
            false,
            true,
            null));
      }
    }

    return emptyList();
  }

  /**
   * Shows a sample rendering next to a time format string; unknown formats get no hint.
   */
  @NotNull
  private List<InlayInfo> timeFormatInlay(@NotNull JsonStringLiteral element) {
    String example = getExampleByFormat(JsonFacade.getValue(element));
    if (example != null) {
      return List.of(new InlayInfo(example,
          element.getTextRange()
              .getEndOffset(),
          false,
          false,
          true,
          null));
    }
    return emptyList();
  }

  /**
   * Linear scan over the format variants in declaration order, returning the example of the first
   * whose format equals the string exactly, or null when none does.
   */
  @Nullable
  private String getExampleByFormat(@NotNull String element) {
    return Arrays.stream(TimeFormatVariant.values())
        .filter(variant -> variant.getFormat()
            .equals(element))
        .map(TimeFormatVariant::getExample)
        .findFirst()
        .orElse(null);
  }

  /**
   * A new empty set is returned on each call, so no default blacklist entries are supplied.
   */
  @Override
  public @NotNull Set<String> getDefaultBlackList() {
    return new HashSet<>();
  }

}
