// Stand-in for IntelliJ IDEA: runs line marker providers over a file like the daemon does and keeps the gutter marks.
package standin.ide.ext;

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo;
import com.intellij.codeInsight.navigation.impl.PsiTargetPresentationRenderer;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

/**
 * Runs a line marker provider over a file and records what its gutter marks show and do. The file
 * is walked depth first, leaving out the file itself. Clicks and navigation popups are not shown
 * on screen: each one is appended to the shared NAVIGATIONS list as text rows, which navigations()
 * copies out and clear() empties. Navigation details are looked up in a weak map keyed by the
 * LineMarkerInfo, so setNavigationInfo has to be called for a mark before describe can render its
 * targets the way the builder would.
 */
public final class LineMarkers {
  /** How a navigation marker shows its targets (from NavigationGutterIconBuilder). */
  public record NavigationInfo(String popupTitle, String emptyPopupText,
                               Supplier<? extends PsiElementListCellRenderer<?>> cellRenderer,
                               Supplier<? extends PsiTargetPresentationRenderer<PsiElement>> targetRenderer) {
  }

  /** A click on a navigation mark: the popup rows (or the single target navigated to). */
  public record Navigation(String from, List<String> rows) {
    @Override
    public String toString() {
      return "navigate from " + from + " -> " + rows;
    }
  }

  private static final List<Navigation> NAVIGATIONS = Collections.synchronizedList(new ArrayList<>());
  private static final Map<LineMarkerInfo<?>, NavigationInfo> NAVIGATION_INFOS = Collections.synchronizedMap(new WeakHashMap<>());

  private LineMarkers() {
  }

  public static void setNavigationInfo(@NotNull LineMarkerInfo<?> info, @NotNull NavigationInfo navigation) {
    NAVIGATION_INFOS.put(info, navigation);
  }

  /** Every element of the file below the file itself, depth first. */
  public static @NotNull List<PsiElement> elementsOf(@NotNull PsiFile file) {
    List<PsiElement> result = new ArrayList<>();
    Deque<PsiElement> stack = new ArrayDeque<>();
    stack.push(file);
    while (!stack.isEmpty()) {
      PsiElement element = stack.pop();
      if (element != file) {
        result.add(element);
      }
      List<PsiElement> children = new ArrayList<>();
      for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
        children.add(child);
      }
      for (int i = children.size() - 1; i >= 0; i--) {
        stack.push(children.get(i));
      }
    }
    return result;
  }

  /** Asks the provider for every element (getLineMarkerInfo, then collectSlowLineMarkers) and returns the marks. */
  public static @NotNull List<LineMarkerInfo<?>> collect(@NotNull LineMarkerProvider provider, @NotNull PsiFile file) {
    List<PsiElement> elements = elementsOf(file);
    List<LineMarkerInfo<?>> result = new ArrayList<>();
    for (PsiElement element : elements) {
      LineMarkerInfo<?> info = provider.getLineMarkerInfo(element);
      if (info != null) {
        result.add(info);
      }
    }
    provider.collectSlowLineMarkers(elements, result);
    return result;
  }

  /** Icon, tooltip, alignment, targets (computed now) and the actions of the gutter renderer. */
  public static @NotNull String describe(@NotNull LineMarkerInfo<?> info) {
    StringBuilder sb = new StringBuilder();
    sb.append("icon=").append(info.getIcon());
    sb.append(" tooltip=").append(quote(info.getLineMarkerTooltip()));
    sb.append(" align=").append(info.getAlignment());
    if (info instanceof RelatedItemLineMarkerInfo<?> related) {
      sb.append(" targets=").append(rows(related.getTargets(), NAVIGATION_INFOS.get(info)));
    }
    GutterIconRenderer renderer = info.createGutterRenderer();
    if (renderer != null) {
      AnAction click = renderer.getClickAction();
      if (click != null) {
        sb.append(" click=").append(actionText(click, info.getElement()));
      }
      ActionGroup popup = renderer.getPopupMenuActions();
      if (popup != null) {
        List<String> names = new ArrayList<>();
        for (AnAction child : popup.getChildren(null)) {
          names.add(actionText(child, info.getElement()));
        }
        sb.append(" popup=").append(names);
        List<String> icons = new ArrayList<>();
        for (AnAction child : popup.getChildren(null)) {
          icons.add(String.valueOf(child.getTemplatePresentation().getIcon()));
        }
        if (icons.stream().anyMatch(i -> !i.equals("null"))) {
          sb.append(" popupIcons=").append(icons);
        }
      }
    }
    return sb.toString();
  }

  private static String quote(String s) {
    return s == null ? "null" : "'" + s + "'";
  }

  /** The text the action shows: its template text, else the text its update sets (asked with the mark's element). */
  public static String actionText(AnAction action, @Nullable PsiElement element) {
    String text = action.getTemplateText();
    if (text == null && element != null) {
      try {
        AnActionEvent event = new AnActionEvent(null, contextOf(element), ActionPlaces.UNKNOWN, new Presentation());
        action.update(event);
        text = event.getPresentation().getText();
      } catch (RuntimeException ignored) {
        // an update that needs more than the element: the class name stands in
      }
    }
    return text != null ? text : action.toString();
  }

  private static DataContext contextOf(PsiElement element) {
    return dataId -> {
      if (CommonDataKeys.PROJECT.is(dataId)) {
        return element.getProject();
      }
      if (CommonDataKeys.PSI_ELEMENT.is(dataId)) {
        return element;
      }
      if (CommonDataKeys.PSI_FILE.is(dataId)) {
        return element.getContainingFile();
      }
      return null;
    };
  }

  /** Clicks the mark: runs the renderer's click action, or else its navigation handler. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void click(@NotNull LineMarkerInfo<?> info) {
    PsiElement element = info.getElement();
    GutterIconRenderer renderer = info.createGutterRenderer();
    AnAction click = renderer == null ? null : renderer.getClickAction();
    if (click != null && element != null) {
      click.actionPerformed(new AnActionEvent(null, contextOf(element), ActionPlaces.UNKNOWN, new Presentation()));
      return;
    }
    GutterIconNavigationHandler handler = info.getNavigationHandler();
    if (handler != null && element != null) {
      // The navigation handler is given a null MouseEvent here, whereas a real gutter click in the
      // IDE passes the actual mouse event; a handler that reads the event or its component will
      // not work through this path.
      handler.navigate(null, element);
    }
  }

  /** What a navigation mark does on click: one target is navigated to, several are listed in a popup. */
  public static void navigate(@Nullable PsiElement from, @NotNull List<PsiElement> targets, @Nullable NavigationInfo navigation) {
    NAVIGATIONS.add(new Navigation(from == null ? "?" : from.getContainingFile().getName() + ":" + from.getTextOffset(),
        rows(targets, navigation)));
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static List<String> rows(List<PsiElement> targets, @Nullable NavigationInfo navigation) {
    List<String> rows = new ArrayList<>();
    PsiElementListCellRenderer cellRenderer = navigation == null || navigation.cellRenderer() == null ? null : navigation.cellRenderer().get();
    PsiTargetPresentationRenderer<PsiElement> targetRenderer =
        navigation == null || navigation.targetRenderer() == null ? null : navigation.targetRenderer().get();
    for (PsiElement target : targets) {
      if (!target.isValid()) {
        continue;
      }
      if (cellRenderer != null) {
        rows.add(cellRenderer.render(target));
      } else if (targetRenderer != null) {
        rows.add(targetRenderer.render(target));
      } else {
        String name = target instanceof PsiNamedElement named && named.getName() != null ? named.getName() : target.getText();
        PsiFile file = target.getContainingFile();
        rows.add(name + (file == null ? "" : " (" + file.getName() + ")"));
      }
    }
    return rows;
  }

  public static @NotNull List<Navigation> navigations() {
    synchronized (NAVIGATIONS) {
      return new ArrayList<>(NAVIGATIONS);
    }
  }

  public static void clear() {
    NAVIGATIONS.clear();
  }
}
