// Stand-in for IntelliJ IDEA: CollectionComboBoxModel (a combo box model over a list), written from the plugin's calls.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollectionComboBoxModel<T> extends AbstractListModel<T> implements ComboBoxModel<T> {
  protected final List<T> items;
  protected Object selection;

  public CollectionComboBoxModel() {
    this(new ArrayList<>());
  }

  public CollectionComboBoxModel(@NotNull List<T> items) {
    this(items, items.isEmpty() ? null : items.get(0));
  }

  public CollectionComboBoxModel(@NotNull List<T> items, @Nullable T selection) {
    this.items = items;
    this.selection = selection;
  }

  @Override
  public int getSize() {
    return items.size();
  }

  @Override
  public T getElementAt(int index) {
    return items.get(index);
  }

  @Override
  public void setSelectedItem(@Nullable Object item) {
    if (selection != item) {
      selection = item;
      fireContentsChanged(this, -1, -1);
    }
  }

  @Override
  public @Nullable Object getSelectedItem() {
    return selection;
  }

  @SuppressWarnings("unchecked")
  public @Nullable T getSelected() {
    return (T) selection;
  }

  public @NotNull List<T> getItems() {
    return Collections.unmodifiableList(items);
  }

  public boolean contains(T item) {
    return items.contains(item);
  }

  public void update() {
    fireContentsChanged(this, -1, -1);
  }
}
