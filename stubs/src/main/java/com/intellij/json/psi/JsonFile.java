// Stand-in for IntelliJ IDEA: JSON PSI file, written from the plugin's calls.
package com.intellij.json.psi;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface JsonFile extends JsonElement, PsiFile {
  /** The first top-level value, or null for an empty file. */
  @Nullable JsonValue getTopLevelValue();

  @NotNull List<JsonValue> getAllTopLevelValues();
}
