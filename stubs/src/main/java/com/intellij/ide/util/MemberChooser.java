// Stand-in for IntelliJ IDEA: MemberChooser (a dialog to pick class members), written from the plugin's calls.
// A DialogWrapper with a list of the members; headless answers name members by field name or by text ("name:Type").
package com.intellij.ide.util;

import com.intellij.codeInsight.generation.ClassMember;
import com.intellij.codeInsight.generation.PsiElementClassMember;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiNamedElement;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemberChooser<T extends ClassMember> extends DialogWrapper {
  private final List<T> elements;
  private final boolean allowEmptySelection;
  private final JBList<T> list;
  private final JCheckBox copyJavadoc = new JCheckBox("Copy JavaDoc");

  public MemberChooser(T[] elements, boolean allowEmptySelection, boolean allowMultiSelection, @NotNull Project project) {
    super(project, true);
    this.elements = elements == null ? List.of() : Arrays.asList(elements);
    this.allowEmptySelection = allowEmptySelection;
    // The members form a flat list in the order given, where IntelliJ's chooser shows a tree with
    // members grouped under their classes.
    this.list = new JBList<>(this.elements);
    list.setSelectionMode(allowMultiSelection ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
    list.addListSelectionListener(e -> updateOk());
    setTitle("Choose Members");
    init();
    updateOk();
  }

  private void updateOk() {
    setOKActionEnabled(allowEmptySelection || !list.isSelectionEmpty());
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JBScrollPane(list), BorderLayout.CENTER);
    panel.add(copyJavadoc, BorderLayout.SOUTH);
    return panel;
  }

  public void setCopyJavadocVisible(boolean visible) {
    copyJavadoc.setVisible(visible);
  }

  public boolean isCopyJavadocVisible() {
    return copyJavadoc.isVisible();
  }

  public boolean isCopyJavadoc() {
    return copyJavadoc.isSelected();
  }

  public void selectElements(ClassMember[] toSelect) {
    List<Integer> idx = new ArrayList<>();
    for (ClassMember m : toSelect) {
      int i = elements.indexOf(m);
      if (i >= 0) {
        idx.add(i);
      }
    }
    list.setSelectedIndices(idx.stream().mapToInt(Integer::intValue).toArray());
  }

  /** The chosen members; null when the dialog was not closed with OK or nothing was chosen. */
  public @Nullable List<T> getSelectedElements() {
    if (!isOK()) {
      return null;
    }
    List<T> selected = list.getSelectedValuesList();
    return selected.isEmpty() ? null : selected;
  }

  private static String nameOf(ClassMember m) {
    if (m instanceof PsiElementClassMember<?> pm && pm.getElement() instanceof PsiNamedElement named) {
      return named.getName();
    }
    return m.getText();
  }

  /**
   * This answer hook comes from this stub's DialogWrapper and has no IntelliJ counterpart. Each
   * item picks the first member whose text or name equals it. One item that matches nothing fails
   * the whole answer and leaves the selection unchanged.
   */
  @Override
  protected boolean selectItems(@NotNull List<String> items) {
    List<Integer> idx = new ArrayList<>();
    for (String item : items) {
      int found = -1;
      for (int i = 0; i < elements.size(); i++) {
        T m = elements.get(i);
        if (item.equals(m.getText()) || item.equals(nameOf(m))) {
          found = i;
          break;
        }
      }
      if (found < 0) {
        return false;
      }
      idx.add(found);
    }
    list.setSelectedIndices(idx.stream().mapToInt(Integer::intValue).toArray());
    return true;
  }

  @Override
  protected String describeContent() {
    List<String> names = new ArrayList<>();
    elements.forEach(m -> names.add(m.getText()));
    return names.toString();
  }

  @Override
  protected String describeResult() {
    List<String> names = new ArrayList<>();
    list.getSelectedValuesList().forEach(m -> names.add(m.getText()));
    return " " + names;
  }
}
