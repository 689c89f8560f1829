// Stand-in for IntelliJ IDEA: AnActionEvent (data context, place and presentation of one action call), written from the plugin's calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;
import java.awt.event.InputEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps only the input event, data context, place and presentation; the IntelliJ event also
 * carries modifier flags and an action manager, which this stub has no fields or getters for.
 */
public class AnActionEvent {
  private final InputEvent inputEvent;
  private final DataContext dataContext;
  private final String place;
  private final Presentation presentation;

  public AnActionEvent(@Nullable InputEvent inputEvent, @NotNull DataContext dataContext, @NotNull String place,
                       @NotNull Presentation presentation) {
    this.inputEvent = inputEvent;
    this.dataContext = dataContext;
    this.place = place;
    this.presentation = presentation;
  }

  public static @NotNull AnActionEvent createFromDataContext(@NotNull String place, @Nullable Presentation presentation,
                                                             @NotNull DataContext dataContext) {
    return new AnActionEvent(null, dataContext, place, presentation != null ? presentation : new Presentation());
  }

  public static @NotNull AnActionEvent createFromAnAction(@NotNull AnAction action, @Nullable InputEvent event,
                                                          @NotNull String place, @NotNull DataContext dataContext) {
    return new AnActionEvent(event, dataContext, place, action.getTemplatePresentation().clone());
  }

  public @Nullable InputEvent getInputEvent() {
    return inputEvent;
  }

  public @NotNull DataContext getDataContext() {
    return dataContext;
  }

  public <T> @Nullable T getData(@NotNull DataKey<T> key) {
    return key.getData(dataContext);
  }

  public @Nullable Project getProject() {
    return getData(CommonDataKeys.PROJECT);
  }

  public @NotNull String getPlace() {
    return place;
  }

  public @NotNull Presentation getPresentation() {
    return presentation;
  }

  public boolean isFromContextMenu() {
    return ActionPlaces.isPopupPlace(place);
  }
}
