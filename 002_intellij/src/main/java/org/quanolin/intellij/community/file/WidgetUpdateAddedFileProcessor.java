/*
 * Keeps the name tag inside a ".widget.json" file in step with the file's name when the platform
 * reports the file as added. canProcessElement claims only JSON files ending in that suffix.
 * update strips the suffix and passes the base name to JWidget.setNameTagIfChanged. Files behind a
 * template-language view provider are skipped.
 */
package org.quanolin.intellij.community.file;

import com.intellij.json.psi.JsonFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.file.UpdateAddedFileProcessor;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;
import com.intellij.util.IncorrectOperationException;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WidgetUpdateAddedFileProcessor extends UpdateAddedFileProcessor {

  @Override
  public boolean canProcessElement(@NotNull PsiFile file) {
    if (file instanceof JsonFile) {
      return file.getName().endsWith(".widget.json");
    }
    return false;
  }

  @Override
  public void update(PsiFile file, @Nullable PsiFile originalElement) throws IncorrectOperationException {
    if (file != null && !(file.getViewProvider() instanceof TemplateLanguageFileViewProvider)) {
      if (file instanceof JsonFile) {
        var name = file.getName();
        // For example, a file that the quick fix created as "UserForm.widget.json" gives the name
        // "UserForm".
        var newName = name.replace(".widget.json", "");
        JWidget.setNameTagIfChanged((JsonFile) file, newName);
      }
    }
  }

}
