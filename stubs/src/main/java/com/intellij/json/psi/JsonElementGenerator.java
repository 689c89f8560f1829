// Stand-in for IntelliJ IDEA: builds JSON PSI from text through a dummy file.
package com.intellij.json.psi;

import com.intellij.json.JsonElementTypes;
import com.intellij.json.JsonFileType;
import com.intellij.json.psi.impl.JsonPsiImplUtils;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

public class JsonElementGenerator {
  private final Project myProject;

  public JsonElementGenerator(@NotNull Project project) {
    myProject = project;
  }

  public @NotNull PsiFile createDummyFile(@NotNull String content) {
    return PsiFileFactory.getInstance(myProject)
        .createFileFromText("dummy." + JsonFileType.DEFAULT_EXTENSION, JsonFileType.INSTANCE, content);
  }

  /**
   * Here createValue parses the content as a file of its own and returns its first top-level
   * value, throwing IllegalArgumentException when there is none, while IntelliJ parses the content
   * as the value of a property inside a wrapping object.
   */
  @SuppressWarnings("unchecked")
  public @NotNull <T extends JsonValue> T createValue(@NotNull String content) {
    PsiFile file = createDummyFile(content);
    JsonValue value = PsiTreeUtil.getChildOfType(file, JsonValue.class);
    if (value == null) throw new IllegalArgumentException("Not a JSON value: " + content);
    return (T) value;
  }

  public @NotNull JsonObject createObject(@NotNull String content) {
    return createValue("{" + content + "}");
  }

  /** A double-quoted literal holding the given (unescaped) text. */
  public @NotNull JsonStringLiteral createStringLiteral(@NotNull String unescapedContent) {
    return createValue("\"" + JsonPsiImplUtils.escape(unescapedContent, '"') + "\"");
  }

  /** A property named {@code name} whose value is the JSON text {@code value}. */
  public @NotNull JsonProperty createProperty(@NotNull String name, @NotNull String value) {
    PsiFile file = createDummyFile("{\"" + name + "\": " + value + "}");
    JsonProperty property = PsiTreeUtil.findChildOfType(file, JsonProperty.class);
    if (property == null) throw new IllegalArgumentException("Not a JSON property: " + name + ": " + value);
    return property;
  }

  public @NotNull PsiElement createComma() {
    JsonArray array = createValue("[1, 2]");
    for (PsiElement child = array.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNode().getElementType() == JsonElementTypes.COMMA) return child;
    }
    throw new IllegalStateException("no comma parsed");
  }
}
