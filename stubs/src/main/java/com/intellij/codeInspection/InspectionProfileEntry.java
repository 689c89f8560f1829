// Stand-in for IntelliJ IDEA: base of inspections (names and description file), written from the plugin's calls.
package com.intellij.codeInspection;

import org.jetbrains.annotations.NotNull;

public abstract class InspectionProfileEntry {
  /** Set by the stand-in IDE from plugin.xml (shortName/displayName/groupName), if given there. */
  private String shortNameFromXml;
  private String displayNameFromXml;
  private String groupDisplayNameFromXml;

  public void setXmlNames(String shortName, String displayName, String groupDisplayName) {
    this.shortNameFromXml = shortName;
    this.displayNameFromXml = displayName;
    this.groupDisplayNameFromXml = groupDisplayName;
  }

  /** Without a name from plugin.xml: the class name without a trailing "Inspection". */
  public @NotNull String getShortName() {
    if (shortNameFromXml != null) {
      return shortNameFromXml;
    }
    return getShortName(getClass().getSimpleName());
  }

  public static @NotNull String getShortName(@NotNull String className) {
    return className.endsWith("Inspection") ? className.substring(0, className.length() - "Inspection".length()) : className;
  }

  public @NotNull String getDisplayName() {
    return displayNameFromXml != null ? displayNameFromXml : getShortName();
  }

  public @NotNull String getGroupDisplayName() {
    return groupDisplayNameFromXml != null ? groupDisplayNameFromXml : "";
  }

  public String getDescriptionFileName() {
    return getShortName() + ".html";
  }

  public boolean isEnabledByDefault() {
    return false;
  }
}
