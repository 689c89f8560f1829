// Stand-in for IntelliJ IDEA: the JSON language, written from the plugin's calls.
package com.intellij.json;

import com.intellij.lang.Language;

public class JsonLanguage extends Language {
  public static final JsonLanguage INSTANCE = new JsonLanguage();

  protected JsonLanguage() {
    super("JSON", "application/json");
  }
}
