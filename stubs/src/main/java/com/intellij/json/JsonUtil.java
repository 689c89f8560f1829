// Stand-in for IntelliJ IDEA: JSON helper statics, written from the plugin's calls.
package com.intellij.json;

import com.intellij.json.psi.*;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsonUtil {

  /** The value of the named property when it has the given type, else null. */
  public static @Nullable <T extends JsonElement> T getPropertyValueOfType(@NotNull JsonObject object, @NotNull String name,
                                                                          @NotNull Class<T> clazz) {
    JsonProperty property = object.findProperty(name);
    if (property == null) return null;
    JsonValue value = property.getValue();
    return clazz.isInstance(value) ? clazz.cast(value) : null;
  }

  /** Index of the value in its parent array, or -1 when the parent is not an array. */
  public static int getArrayIndexOfItem(@NotNull PsiElement e) {
    PsiElement parent = e.getParent();
    if (!(parent instanceof JsonArray)) return -1;
    return ((JsonArray) parent).getValueList().indexOf(e);
  }

  public static @Nullable JsonObject getTopLevelObject(@Nullable JsonFile jsonFile) {
    if (jsonFile == null) return null;
    JsonValue value = jsonFile.getTopLevelValue();
    return value instanceof JsonObject ? (JsonObject) value : null;
  }

  /** True for files of the JSON file type (or of any file type of the JSON language). */
  public static boolean isJsonFile(@NotNull VirtualFile file, @Nullable Project project) {
    FileType type = file.getFileType();
    return type instanceof LanguageFileType && ((LanguageFileType) type).getLanguage().isKindOf(JsonLanguage.INSTANCE);
  }
}
