/*
 * Puts a plus gutter icon on JSON string literals matching WIDGET_FIELDS_PATTERN, whose menu
 * offers one action per live template enabled in the context with id PlatformWidgetFieldsContext.
 * getLineMarkerInfo turns those templates into RunTemplateAction instances bundled in one
 * RunLineMarkerContributor.Info and passes it to createLineMarker, which prunes replaced infos,
 * builds the action group and an HTML tooltip ending in a usage hint. The resulting
 * RunLineMarkerInfo renders the icon, runs the action on click when there is exactly one, and
 * exposes the group as its popup menu. Two static helpers separately keep a per-file flag in
 * VirtualFile user data.
 */
package org.quanolin.intellij.community.wigdet.fields;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProviderDescriptor;
import com.intellij.codeInsight.daemon.MergeableLineMarkerInfo;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.impl.TemplateSettings;
import com.intellij.execution.ExecutionBundle;
import com.intellij.execution.lineMarker.LineMarkerActionWrapper;
import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.icons.AllIcons;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.editor.markup.MarkupEditorFilter;
import com.intellij.openapi.editor.markup.MarkupEditorFilterFactory;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.ui.ColorUtil;
import com.intellij.util.Function;
import com.intellij.util.ThreeState;
import com.intellij.util.ui.JBUI;
import com.intellij.xml.util.XmlStringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

import org.quanolin.intellij.community.action.RunTemplateAction;
import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.Common;
import org.quanolin.intellij.community.common.util.JavaFacade;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.quanolin.intellij.community.common.util.TemplateContextUtil;
import org.quanolin.intellij.community.icons.PlatformIcons;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddWidgetFieldLineMarkerProvider extends LineMarkerProviderDescriptor {

    /**
     * Decides which JSON string literals get the marker; built from the JWidget.FIELDS_FIELDS name
     * and the ".widget.json" string.
     */
    public static final PsiElementPattern.Capture<JsonStringLiteral> WIDGET_FIELDS_PATTERN = Common.createPropertyNamePattern(
            List.of(JWidget.FIELDS_FIELDS.getName()),
            ".widget.json"
    );


    @NotNull
    public static LineMarkerInfo<PsiElement> createLineMarker(@NotNull PsiElement element,
                                                        @NotNull Icon icon,
                                                        @NotNull final List<RunLineMarkerContributor.Info> infos) {
        // The list is sorted so an info that replaces others comes first, then every info that
        // first one replaces is removed; this sorts and prunes in place, so a list with more than
        // one entry must be mutable, and getLineMarkerInfo passes an ArrayList.
        if (infos.size() > 1) {
            infos.sort(COMPARATOR);
            //remove repeated actions
            final RunLineMarkerContributor.Info firstInfo = infos.get(0);
            infos.removeIf(
                    info -> info != firstInfo && firstInfo.shouldReplace(info)
            );
        }

        final DefaultActionGroup group = new DefaultActionGroup();
        for (final RunLineMarkerContributor.Info myInfo : infos) {
            for (final AnAction action : myInfo.actions) {
                // Separators are added as they are; every other action is wrapped so it runs
                // against this element.
                group.add(action instanceof Separator ? action : new LineMarkerActionWrapper(element, action));
            }
            // A separator goes between consecutive infos but not after the last one, found by
            // identity comparison.
            if (myInfo != infos.get(infos.size() - 1)) {
                group.add(new Separator());
            }
        }
        // Joins the non-null tooltips of all infos with newlines, so texts a and b give a and b on
        // two lines, and returns null when none produced text.
        final Function<PsiElement, String> tooltipProvider = psiElement -> {
            final StringBuilder tooltip = new StringBuilder();
            for (final RunLineMarkerContributor.Info info : infos) {
                if (info.tooltipProvider != null) {
                    final String text = info.tooltipProvider.apply(psiElement);
                    if (text != null) {
                        if (tooltip.length() != 0) {
                            tooltip.append("\n");
                        }
                        tooltip.append(text);
                    }
                }
            }
            return tooltip.length() == 0 ? null : appendShortcut(tooltip.toString());
        };

        return new RunLineMarkerInfo(element, icon, tooltipProvider, group);
    }

    private static String appendShortcut(String tooltip) {
        // Unit tests get the plain joined text, without HTML or the theme colour lookup.
        if (ApplicationManager.getApplication().isUnitTestMode()) {
            return tooltip;
        }
        String shortcutText = "inside fields array press Ctl+J or start typing";

        @NotNull String shortcutColor = ColorUtil.toHex(JBUI.CurrentTheme.Tooltip.shortcutForeground());
        // The tooltip is escaped before its newlines become <br>, so the inserted tags are not
        // escaped; the hint follows after two non-breaking spaces in the theme's shortcut colour.
        return XmlStringUtil.wrapInHtml(
                XmlStringUtil.escapeString(tooltip).replaceAll("\n", "<br>") + "&nbsp;&nbsp;<font color='#" + shortcutColor +
                        "'>" + XmlStringUtil.escapeString(shortcutText) +
                        "</font>");
    }

    static class RunLineMarkerInfo extends MergeableLineMarkerInfo<PsiElement> {
        private final DefaultActionGroup myActionGroup;
        private final AnAction mySingleAction;

        RunLineMarkerInfo(final PsiElement element,
                          @Nullable final Icon icon,
                          @Nullable final Function<? super PsiElement, @Nls String> tooltipProvider,
                          @NotNull final DefaultActionGroup actionGroup) {
            // No navigation handler is given, and the accessible name is read from the same
            // tooltip provider.
            super(element, element.getTextRange(), icon, tooltipProvider, null,
                    GutterIconRenderer.Alignment.LEFT, () -> tooltipProvider.fun(element));
            myActionGroup = actionGroup;
            // Exactly one child makes that action the click action: one enabled template in one
            // info, with no separator, gives one child, so a click runs it directly; zero or
            // several children leave no click action.
            if (myActionGroup.getChildrenCount() == 1) {
                mySingleAction = myActionGroup.getChildActionsOrStubs()[0];
            } else {
                mySingleAction = null;
            }
        }

        @Override
        public @NotNull GutterIconRenderer createGutterRenderer() {
            return new LineMarkerGutterIconRenderer<>(this) {
                @Override
                public AnAction getClickAction() {
                    return mySingleAction;
                }

                @Override
                public boolean isNavigateAction() {
                    return true;
                }

                @Override
                public ActionGroup getPopupMenuActions() {
                    return myActionGroup;
                }
            };
        }

        @Override
        public @NotNull MarkupEditorFilter getEditorFilter() {
            return MarkupEditorFilterFactory.createIsNotDiffFilter();
        }

        @Override
        public boolean canMergeWith(@NotNull MergeableLineMarkerInfo<?> info) {
            // Merges only with markers of this class that share the same icon instance, compared
            // by reference.
            return info instanceof RunLineMarkerInfo && info.getIcon() == getIcon();
        }

        @Override
        public Icon getCommonIcon(@NotNull List<? extends MergeableLineMarkerInfo<?>> infos) {
            return getIcon();
        }
    }

    /**
     * Puts an info ahead of any info it replaces: if o1 replaces o2, o1 sorts first; if neither
     * replaces the other they compare equal and keep their order, as List.sort is stable.
     */
    private static final Comparator<RunLineMarkerContributor.Info> COMPARATOR = (o1, o2) -> {
        if (o2.shouldReplace(o1)) {
            return 1;
        }
        if (o1.shouldReplace(o2)) {
            return -1;
        }
        return 0;
    };

    /**
     * hadAnythingRunnable reports UNSURE until markRunnable has stored a value for the file, then
     * YES or NO.
     */
    private static final Key<Boolean> HAS_ANYTHING_RUNNABLE = Key.create("HAS_ANYTHING_RUNNABLE");

    public @NotNull
    static ThreeState hadAnythingRunnable(@NotNull final VirtualFile file) {
        final Boolean data = file.getUserData(HAS_ANYTHING_RUNNABLE);
        return data == null ? ThreeState.UNSURE : ThreeState.fromBoolean(data);
    }

    public static void markRunnable(@NotNull final VirtualFile file, final boolean hasRunnables) {
        file.putUserData(HAS_ANYTHING_RUNNABLE, hasRunnables);
    }

    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement leaf) {
        if (leaf instanceof LeafPsiElement && leaf.getParent() instanceof JsonStringLiteral element) {
            if (!WIDGET_FIELDS_PATTERN.accepts(element)) {
                return null;
            }
            final Icon icon = PlatformIcons.plus;
            final List<TemplateContextType> allContextTypes = TemplateContextUtil.getAllTemplateContextTypes();
            // If no context type has the id PlatformWidgetFieldsContext, context stays null, the
            // filter rejects every template, and the marker is still made with an empty menu.
            TemplateContextType context = allContextTypes.stream()
                    .filter(cxt -> cxt.getContextId().equals("PlatformWidgetFieldsContext"))
                    .findFirst()
                    .orElse(null);
            final List<? extends TemplateImpl> frameworkTemplates = TemplateSettings.getInstance().getTemplatesAsList()
                    .stream()
                    .filter(t -> context != null && t.getTemplateContext().isEnabled(context)).toList();

            // Each enabled template becomes one RunTemplateAction, given the enclosing
            // JsonProperty and the icon of whatever field type JavaFacade.getByTemplateKey returns
            // for its key, or no icon when it returns none.
            final AnAction[] actions = frameworkTemplates
                    .stream()
                    .map(template -> new RunTemplateAction(template,
                            JsonFacade.getParentOfType(element, JsonProperty.class, true),
                            JavaFacade.getByTemplateKey(template.getKey()).map(StandardFieldType::getIcon).orElse(null)
                    ))
                    .toArray(AnAction[]::new);

            final List<RunLineMarkerContributor.Info> infos = new ArrayList<>();

            // All actions share a single info, so createLineMarker has nothing to prune and adds
            // no separators.
            infos.add(new RunLineMarkerContributor.Info(PlatformIcons.plus, actions, e -> "add widget field"));
            return createLineMarker(leaf, icon, infos);
        }

        return null;
    }

    @Override
    public @NotNull String getName() {
        // Name and icon describe this provider in the platform's gutter icon settings, reusing the
        // platform's run marker name.
        return ExecutionBundle.message("run.line.marker.name");
    }

    @Override
    public @Nullable Icon getIcon() {
        return AllIcons.RunConfigurations.TestState.Run;
    }
}
