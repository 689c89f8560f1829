// Stand-in for IntelliJ IDEA: asks inlay hint and documentation providers like the editor does, and keeps what is shown.
package standin.ide.ext;

import com.intellij.codeInsight.hints.InlayInfo;
import com.intellij.codeInsight.hints.InlayParameterHintsProvider;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class Hints {
  /** An inlay hint as the editor shows it. */
  public record ShownHint(String file, InlayInfo info) {
    @Override
    public String toString() {
      return "hint " + file + "@" + info.getOffset() + ": " + info.getText();
    }
  }

  /** A documentation popup (quick doc or hover). */
  public record ShownDoc(String element, boolean hover, String html) {
    @Override
    public String toString() {
      return (hover ? "hover doc " : "doc ") + element + ":\n" + html;
    }
  }

  private static final List<ShownHint> HINTS = Collections.synchronizedList(new ArrayList<>());
  private static final List<ShownDoc> DOCS = Collections.synchronizedList(new ArrayList<>());

  private Hints() {
  }

  /** Asks the provider for the hints of every element of the file (hints at the same offset with the same text once). */
  public static @NotNull List<InlayInfo> collect(@NotNull InlayParameterHintsProvider provider, @NotNull PsiFile file) {
    List<InlayInfo> result = new ArrayList<>();
    for (PsiElement element : LineMarkers.elementsOf(file)) {
      List<InlayInfo> hints = provider.getParameterHints(element);
      if (hints != null) {
        for (InlayInfo hint : hints) {
          if (hint != null && !result.contains(hint)) {
            result.add(hint);
          }
        }
      }
    }
    result.sort(Comparator.comparingInt(InlayInfo::getOffset));
    for (InlayInfo hint : result) {
      HINTS.add(new ShownHint(file.getName(), hint));
    }
    return result;
  }

  /** The first documentation the providers give for the element, in order; recorded when there is one. */
  public static @Nullable String documentation(@NotNull List<? extends DocumentationProvider> providers, @NotNull PsiElement element,
                                               @Nullable PsiElement originalElement, boolean hover) {
    for (DocumentationProvider provider : providers) {
      String html = hover ? provider.generateHoverDoc(element, originalElement) : provider.generateDoc(element, originalElement);
      if (html != null) {
        DOCS.add(new ShownDoc(element.toString(), hover, html));
        return html;
      }
    }
    return null;
  }

  public static @NotNull List<ShownHint> shownHints() {
    synchronized (HINTS) {
      return new ArrayList<>(HINTS);
    }
  }

  public static @NotNull List<ShownDoc> shownDocs() {
    synchronized (DOCS) {
      return new ArrayList<>(DOCS);
    }
  }

  public static void clear() {
    HINTS.clear();
    DOCS.clear();
  }
}
