// Stand-in for IntelliJ IDEA: the JSON file type ("json"), written from the plugin's calls.
package com.intellij.json;

import com.intellij.openapi.fileTypes.LanguageFileType;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public class JsonFileType extends LanguageFileType {
  public static final JsonFileType INSTANCE = new JsonFileType();
  public static final String DEFAULT_EXTENSION = "json";

  protected JsonFileType() {
    super(JsonLanguage.INSTANCE);
  }

  @Override
  public @NotNull String getName() {
    return "JSON";
  }

  @Override
  public @NotNull String getDescription() {
    return "JSON";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return DEFAULT_EXTENSION;
  }

  /**
   * Gives no icon; IntelliJ's JSON file type returns its JSON file icon.
   */
  @Override
  public Icon getIcon() {
    return null;
  }
}
