// Stand-in for IntelliJ IDEA: the class chooser behind TreeClassChooserFactory. It lists the matching classes
// (walking the packages of the scope) in a dialog; headless answers name a class by qualified or simple name.
package standin.ide.ui;

import com.intellij.ide.util.TreeClassChooser;
import com.intellij.ide.util.TreeClassChooserFactory;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClassChooser extends DialogWrapper implements TreeClassChooser {
  private final List<PsiClass> classes;
  private final JBList<String> list;
  private PsiDirectory startDirectory;

  /**
   * The chooser is a flat list of qualified names sorted alphabetically. The IntelliJ chooser
   * instead shows a package tree alongside a name-search tab.
   */
  public ClassChooser(Project project, String title, GlobalSearchScope scope, Predicate<PsiClass> filter) {
    super(project, true);
    this.classes = collect(project, scope, filter);
    List<String> names = new ArrayList<>();
    for (PsiClass c : classes) {
      names.add(c.getQualifiedName());
    }
    this.list = new JBList<>(names);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setTitle(title);
    init();
  }

  private static List<PsiClass> collect(Project project, GlobalSearchScope scope, Predicate<PsiClass> filter) {
    List<PsiClass> out = new ArrayList<>();
    ApplicationManager.getApplication().runReadAction(() -> {
      PsiPackage root = JavaPsiFacade.getInstance(project).findPackage("");
      if (root != null) {
        walk(root, scope, filter, out);
      }
    });
    out.sort(Comparator.comparing(c -> String.valueOf(c.getQualifiedName())));
    return out;
  }

  private static void walk(PsiPackage pkg, GlobalSearchScope scope, Predicate<PsiClass> filter, List<PsiClass> out) {
    for (PsiClass c : pkg.getClasses(scope)) {
      addWithInner(c, filter, out);
    }
    for (PsiPackage sub : pkg.getSubPackages(scope)) {
      walk(sub, scope, filter, out);
    }
  }

  private static void addWithInner(PsiClass c, Predicate<PsiClass> filter, List<PsiClass> out) {
    if (c.getQualifiedName() != null && filter.test(c)) {
      out.add(c);
    }
    for (PsiClass inner : c.getInnerClasses()) {
      addWithInner(inner, filter, out);
    }
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    return new JBScrollPane(list);
  }

  @Override
  protected boolean selectItems(@NotNull List<String> items) {
    String wanted = items.get(0);
    for (int i = 0; i < classes.size(); i++) {
      PsiClass c = classes.get(i);
      if (wanted.equals(c.getQualifiedName()) || wanted.equals(c.getName())) {
        list.setSelectedIndex(i);
        return true;
      }
    }
    return false;
  }

  @Override
  protected String describeContent() {
    String start = startDirectory == null ? "" : " (opened at " + startDirectory.getVirtualFile().getPath() + ")";
    return list.getModel().getSize() + " classes" + start;
  }

  @Override
  protected String describeResult() {
    return " " + list.getSelectedValue();
  }

  @Override
  public @Nullable PsiClass getSelected() {
    int i = list.getSelectedIndex();
    return isOK() && i >= 0 ? classes.get(i) : null;
  }

  @Override
  public void select(PsiClass element) {
    int i = classes.indexOf(element);
    if (i >= 0) {
      list.setSelectedIndex(i);
    }
  }

  @Override
  public void selectDirectory(PsiDirectory directory) {
    // The directory is only kept for describeContent. The IntelliJ chooser opens its tree at this
    // directory, but here the list and its selection stay unchanged.
    this.startDirectory = directory;
  }

  @Override
  public void showDialog() {
    show();
  }

  /** The TreeClassChooserFactory project service. */
  public static final class Factory extends TreeClassChooserFactory {
    private final Project project;

    public Factory(Project project) {
      this.project = project;
    }

    @Override
    public @NotNull TreeClassChooser createInheritanceClassChooser(String title, GlobalSearchScope classScope, PsiClass base,
                                                                   boolean acceptsSelf, boolean acceptInner,
                                                                   @Nullable Condition<? super PsiClass> additionalCondition) {
      return new ClassChooser(project, title, classScope, c -> {
        if (base != null) {
          boolean self = c.getManager().areElementsEquivalent(c, base);
          if (self ? !acceptsSelf : !c.isInheritor(base, true)) {
            return false;
          }
        }
        if (!acceptInner && c.getContainingClass() != null) {
          return false;
        }
        return additionalCondition == null || additionalCondition.value(c);
      });
    }

    @Override
    public @NotNull TreeClassChooser createProjectScopeChooser(String title) {
      return new ClassChooser(project, title, GlobalSearchScope.projectScope(project), c -> true);
    }
  }
}
