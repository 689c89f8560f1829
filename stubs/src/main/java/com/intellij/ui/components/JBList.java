// Stand-in for IntelliJ IDEA: JBList (the IDE's JList), written from the plugin's calls.
package com.intellij.ui.components;

import java.util.Collection;
import java.util.Vector;
import javax.swing.JList;
import javax.swing.ListModel;

public class JBList<E> extends JList<E> {
  public JBList() {
  }

  public JBList(ListModel<E> model) {
    super(model);
  }

  @SafeVarargs
  public JBList(E... items) {
    super(items);
  }

  public JBList(Collection<? extends E> items) {
    super(new Vector<E>(items));
  }
}
