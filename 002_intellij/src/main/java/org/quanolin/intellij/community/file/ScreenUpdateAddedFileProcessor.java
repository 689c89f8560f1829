/*
 * Keeps the name tag inside a ".screen.json" file in step with the file's name when the platform
 * reports the file as added. canProcessElement claims only JSON files whose names end in that
 * suffix. update strips the suffix and hands the rest to JScreen.setNameTagIfChanged. Files served
 * through a template-language view provider are left alone.
 */
package org.quanolin.intellij.community.file;

import com.intellij.json.psi.JsonFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.file.UpdateAddedFileProcessor;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;
import com.intellij.util.IncorrectOperationException;

import org.quanolin.intellij.community.common.conf.JScreen;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenUpdateAddedFileProcessor extends UpdateAddedFileProcessor {

  @Override
  public boolean canProcessElement(@NotNull PsiFile file) {
    if (file instanceof JsonFile) {
      return file.getName().endsWith(".screen.json");
    }
    return false;
  }

  @Override
  public void update(PsiFile file, @Nullable PsiFile originalElement) throws IncorrectOperationException {
    if (file != null && !(file.getViewProvider() instanceof TemplateLanguageFileViewProvider)) {
      if (file instanceof JsonFile) {
        var name = file.getName();
        // For example, "orders.screen.json" gives the name "orders".
        var newName = name.replace(".screen.json", "");
        JScreen.setNameTagIfChanged((JsonFile) file, newName);
      }
    }
  }

}
