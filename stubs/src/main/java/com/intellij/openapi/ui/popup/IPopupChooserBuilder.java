// Stand-in for IntelliJ IDEA: IPopupChooserBuilder (builds a list popup to choose an item), written from the plugin's calls.
package com.intellij.openapi.ui.popup;

import com.intellij.util.Consumer;
import java.util.Set;
import org.jetbrains.annotations.NotNull;

public interface IPopupChooserBuilder<T> {
  IPopupChooserBuilder<T> setTitle(@NotNull String title);

  IPopupChooserBuilder<T> setSelectionMode(int selection);

  IPopupChooserBuilder<T> setItemChosenCallback(@NotNull Consumer<? super T> callback);

  IPopupChooserBuilder<T> setItemsChosenCallback(@NotNull Consumer<? super Set<? extends T>> callback);

  IPopupChooserBuilder<T> setRenderer(javax.swing.ListCellRenderer<? super T> renderer);

  IPopupChooserBuilder<T> setNamerForFiltering(java.util.function.Function<? super T, String> namer);

  @NotNull JBPopup createPopup();
}
