// Stand-in for IntelliJ IDEA: runs local inspections over a file the way the daemon does, and keeps what it shows.
package standin.ide.ext;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.Language;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

public final class InspectionRunner {
  /** One problem as the IDE would show it: the inspection's short name and the descriptor. */
  public record Shown(String inspection, ProblemDescriptor descriptor) {
    @Override
    public String toString() {
      return "[" + inspection + "] " + descriptor;
    }
  }

  private static final List<Shown> SHOWN = Collections.synchronizedList(new ArrayList<>());
  private static final List<String> APPLIED_FIXES = Collections.synchronizedList(new ArrayList<>());

  private InspectionRunner() {
  }

  /** Runs the tool over every element of the file (all languages). */
  public static @NotNull List<ProblemDescriptor> run(@NotNull LocalInspectionTool tool, @NotNull PsiFile file, boolean onTheFly) {
    return run(tool, file, onTheFly, null);
  }

  /**
   * Runs the tool over the file: builds its visitor (3-arg buildVisitor with a session) and lets every element
   * accept it, depth first. With a language id (from plugin.xml), only elements of that language are visited.
   */
  public static @NotNull List<ProblemDescriptor> run(@NotNull LocalInspectionTool tool, @NotNull PsiFile file, boolean onTheFly,
                                                     @Nullable String languageId) {
    InspectionManager manager = InspectionManager.getInstance(file.getProject());
    ProblemsHolder holder = new ProblemsHolder(manager, file, onTheFly);
    LocalInspectionToolSession session = new LocalInspectionToolSession(file);
    tool.inspectionStarted(session, onTheFly);
    PsiElementVisitor visitor = tool.buildVisitor(holder, onTheFly, session);
    Language language = languageId == null ? null : Language.findLanguageByID(languageId);
    Deque<PsiElement> stack = new ArrayDeque<>();
    stack.push(file);
    while (!stack.isEmpty()) {
      PsiElement element = stack.pop();
      if (language == null || languageId.equals("any") || element.getLanguage().isKindOf(language)) {
        element.accept(visitor);
      }
      if (!element.isValid()) {
        continue;
      }
      List<PsiElement> children = new ArrayList<>();
      for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
        children.add(child);
      }
      for (int i = children.size() - 1; i >= 0; i--) {
        stack.push(children.get(i));
      }
    }
    tool.inspectionFinished(session, holder);
    List<ProblemDescriptor> results = new ArrayList<>(holder.getResults());
    for (ProblemDescriptor descriptor : results) {
      SHOWN.add(new Shown(tool.getShortName(), descriptor));
    }
    return results;
  }

  /** Applies a fix the way the IDE does: in a write action unless the fix says otherwise. */
  public static void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor, @NotNull LocalQuickFix fix) {
    APPLIED_FIXES.add(fix.getName() + " @ " + descriptor.getDescriptionTemplate());
    if (fix.startInWriteAction()) {
      ApplicationManager.getApplication().runWriteAction(() -> fix.applyFix(project, descriptor));
    } else {
      fix.applyFix(project, descriptor);
    }
  }

  /** Applies the fix with this name (getName()) of the descriptor; false if there is none. */
  public static boolean applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor, @NotNull String fixName) {
    LocalQuickFix[] fixes = descriptor.getFixes();
    if (fixes != null) {
      for (LocalQuickFix fix : fixes) {
        if (fixName.equals(fix.getName())) {
          applyFix(project, descriptor, fix);
          return true;
        }
      }
    }
    return false;
  }

  /** Every problem shown so far, in order. */
  public static @NotNull List<Shown> shown() {
    synchronized (SHOWN) {
      return new ArrayList<>(SHOWN);
    }
  }

  public static @NotNull List<String> appliedFixes() {
    synchronized (APPLIED_FIXES) {
      return new ArrayList<>(APPLIED_FIXES);
    }
  }

  public static void clear() {
    SHOWN.clear();
    APPLIED_FIXES.clear();
  }
}
