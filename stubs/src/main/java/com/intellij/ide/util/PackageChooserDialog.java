// Stand-in for IntelliJ IDEA: PackageChooserDialog (a dialog to pick a package of the project), written from the plugin's calls.
// Lists the packages that hold project classes; headless answers name the package by qualified name.
package com.intellij.ide.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageChooserDialog extends DialogWrapper {
  private final Project project;
  private final JBList<String> list;
  private final List<String> names;

  public PackageChooserDialog(String title, @NotNull Project project) {
    super(project, true);
    this.project = project;
    this.names = collectPackages(project);
    // Packages appear as a flat, alphabetically sorted list of qualified names, where IntelliJ's
    // dialog shows a package tree.
    this.list = new JBList<>(names);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setTitle(title);
    init();
  }

  private static List<String> collectPackages(Project project) {
    TreeSet<String> out = new TreeSet<>();
    ApplicationManager.getApplication().runReadAction(() -> {
      PsiPackage root = JavaPsiFacade.getInstance(project).findPackage("");
      if (root != null) {
        walk(root, GlobalSearchScope.projectScope(project), out);
      }
    });
    return new ArrayList<>(out);
  }

  private static void walk(PsiPackage pkg, GlobalSearchScope scope, TreeSet<String> out) {
    for (PsiPackage sub : pkg.getSubPackages(scope)) {
      out.add(sub.getQualifiedName());
      walk(sub, scope, out);
    }
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    return new JBScrollPane(list);
  }

  public void selectPackage(String qualifiedName) {
    int i = qualifiedName == null ? -1 : names.indexOf(qualifiedName);
    if (i >= 0) {
      list.setSelectedIndex(i);
    } else {
      list.clearSelection();
    }
  }

  /** The chosen package; null unless closed with OK on a package. */
  public @Nullable PsiPackage getSelectedPackage() {
    String name = isOK() ? list.getSelectedValue() : null;
    if (name == null) {
      return null;
    }
    return ApplicationManager.getApplication().runReadAction(
        (com.intellij.openapi.util.Computable<PsiPackage>) () -> JavaPsiFacade.getInstance(project).findPackage(name));
  }

  @Override
  protected String describeResult() {
    return " " + list.getSelectedValue();
  }
}
