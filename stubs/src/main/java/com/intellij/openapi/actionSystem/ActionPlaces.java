// Stand-in for IntelliJ IDEA: ActionPlaces (names of places an action is invoked from), written from the plugin's calls.
package com.intellij.openapi.actionSystem;

import java.util.Set;

public abstract class ActionPlaces {
  public static final String UNKNOWN = "unknown";
  public static final String EDITOR_POPUP = "EditorPopup";
  public static final String EDITOR_GUTTER = "ICON_NAVIGATION";
  public static final String EDITOR_GUTTER_POPUP = "ICON_NAVIGATION_SECONDARY_BUTTONS";
  public static final String EDITOR_INLAY = "EditorInlay";
  public static final String MAIN_MENU = "MainMenu";
  public static final String KEYBOARD_SHORTCUT = "keyboard shortcut";
  public static final String ACTION_SEARCH = "GoToAction";
  public static final String POPUP = "popup";

  private static final Set<String> POPUP_PLACES = Set.of(EDITOR_POPUP, EDITOR_GUTTER_POPUP, POPUP);

  public static boolean isPopupPlace(String place) {
    // This stub knows only three popup places besides the Popup suffix, whereas IntelliJ's list is
    // longer.
    return place != null && (POPUP_PLACES.contains(place) || place.endsWith("Popup"));
  }
}
