// Stand-in for IntelliJ IDEA: computes completion variants at an offset and keeps the lookups the IDE would show.
package standin.ide.ext;

import com.intellij.codeInsight.completion.CompletionConfidence;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.ThreeState;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class Completions {
  /** A completion list as the IDE would show it. */
  public record Lookup(String file, int offset, CompletionType type, List<LookupElement> items) {
    public List<String> lookupStrings() {
      List<String> result = new ArrayList<>();
      for (LookupElement item : items) {
        result.add(item.getLookupString());
      }
      return result;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("completion " + type + " at " + file + ":" + offset + " (" + items.size() + " items)");
      for (LookupElement item : items) {
        sb.append("\n  ").append(render(item));
      }
      return sb.toString();
    }
  }

  private static final List<Lookup> SHOWN = Collections.synchronizedList(new ArrayList<>());

  private Completions() {
  }

  /** What CodeCompletionHandlerBase.invokeCompletion does: variants of the references at the caret, recorded. */
  public static @Nullable Lookup invoke(@NotNull Project project, @NotNull Editor editor, @NotNull CompletionType type) {
    Document document = editor.getDocument();
    PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
    if (!documentManager.isCommitted(document)) {
      documentManager.commitDocument(document);
    }
    PsiFile file = documentManager.getPsiFile(document);
    if (file == null) {
      return null;
    }
    int offset = editor.getCaretModel().getOffset();
    Lookup lookup = new Lookup(file.getName(), offset, type, variantsAt(file, offset));
    SHOWN.add(lookup);
    return lookup;
  }

  /** The variants of every reference at the offset (or just before it), highest priority first, without duplicates. */
  public static @NotNull List<LookupElement> variantsAt(@NotNull PsiFile file, int offset) {
    // Only the references' getVariants feed the list. No CompletionContributor is consulted, and
    // the completion type is only recorded. Items are not filtered by the typed prefix, and
    // ordering uses PrioritizedLookupElement priority alone. IntelliJ's completion runs its
    // contributors, matches the prefix and sorts with its weighers.
    List<PsiReference> references = referencesAt(file, offset);
    if (references.isEmpty() && offset > 0) {
      references = referencesAt(file, offset - 1);
    }
    List<LookupElement> items = new ArrayList<>();
    for (PsiReference reference : references) {
      for (Object variant : reference.getVariants()) {
        LookupElement item = toLookupElement(variant);
        if (item != null && !items.contains(item)) {
          items.add(item);
        }
      }
    }
    items.sort(Comparator.comparingDouble(e -> e instanceof PrioritizedLookupElement<?> p ? -p.getPriority() : 0.0));
    return items;
  }

  /** The references whose range contains the offset, from the leaf at the offset upwards. */
  public static @NotNull List<PsiReference> referencesAt(@NotNull PsiFile file, int offset) {
    List<PsiReference> result = new ArrayList<>();
    PsiElement leaf = file.findElementAt(offset);
    for (PsiElement e = leaf; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      int start = e.getTextRange().getStartOffset();
      for (PsiReference reference : e.getReferences()) {
        int from = start + reference.getRangeInElement().getStartOffset();
        int to = start + reference.getRangeInElement().getEndOffset();
        if (from <= offset && offset <= to) {
          result.add(reference);
        }
      }
    }
    return result;
  }

  private static @Nullable LookupElement toLookupElement(Object variant) {
    if (variant instanceof LookupElement) {
      return (LookupElement) variant;
    }
    if (variant instanceof PsiNamedElement named && named.getName() != null) {
      return LookupElementBuilder.create(named);
    }
    if (variant instanceof String) {
      return LookupElementBuilder.create((String) variant);
    }
    return variant == null ? null : LookupElementBuilder.create(variant.toString());
  }

  /** The first answer other than UNSURE of the confidences, in order; UNSURE if none decides. */
  public static @NotNull ThreeState shouldSkipAutopopup(@NotNull List<? extends CompletionConfidence> confidences,
                                                        @NotNull PsiElement contextElement, @NotNull PsiFile file, int offset) {
    for (CompletionConfidence confidence : confidences) {
      ThreeState answer = confidence.shouldSkipAutopopup(contextElement, file, offset);
      if (answer != ThreeState.UNSURE) {
        return answer;
      }
    }
    return ThreeState.UNSURE;
  }

  /** "itemText tail  : type", as the lookup list shows an item. */
  public static @NotNull String render(@NotNull LookupElement item) {
    LookupElementPresentation presentation = new LookupElementPresentation();
    item.renderElement(presentation);
    return presentation.toString();
  }

  public static @NotNull List<Lookup> shown() {
    synchronized (SHOWN) {
      return new ArrayList<>(SHOWN);
    }
  }

  public static void clear() {
    SHOWN.clear();
  }
}
