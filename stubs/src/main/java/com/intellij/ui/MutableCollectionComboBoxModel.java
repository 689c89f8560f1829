// Stand-in for IntelliJ IDEA: MutableCollectionComboBoxModel (a combo box model whose items can change), written from the plugin's calls.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.jetbrains.annotations.NotNull;

public class MutableCollectionComboBoxModel<T> extends CollectionComboBoxModel<T> {
  public MutableCollectionComboBoxModel() {
    super(new ArrayList<>());
  }

  public MutableCollectionComboBoxModel(@NotNull List<T> items) {
    super(items);
  }

  public MutableCollectionComboBoxModel(@NotNull List<T> items, T selection) {
    super(items, selection);
  }

  public void add(T item) {
    items.add(item);
    fireIntervalAdded(this, items.size() - 1, items.size() - 1);
  }

  public void addAll(@NotNull Collection<? extends T> more) {
    if (more.isEmpty()) {
      return;
    }
    int from = items.size();
    items.addAll(more);
    fireIntervalAdded(this, from, items.size() - 1);
  }

  public void remove(T item) {
    int i = items.indexOf(item);
    if (i >= 0) {
      items.remove(i);
      fireIntervalRemoved(this, i, i);
    }
  }

  public void removeAll() {
    int size = items.size();
    if (size > 0) {
      items.clear();
      fireIntervalRemoved(this, 0, size - 1);
    }
  }

  public void update(@NotNull List<? extends T> newItems) {
    items.clear();
    items.addAll(newItems);
    fireContentsChanged(this, -1, -1);
  }
}
