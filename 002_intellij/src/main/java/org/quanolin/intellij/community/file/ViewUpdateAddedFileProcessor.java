/*
 * Keeps a ".view.json" file's name tag and view URL in step with the file's name when the platform
 * reports the file as added. canProcessElement accepts only JSON files ending in that suffix.
 * update strips the suffix and passes the same base name to both JView setters. Files served
 * through a template-language view provider are skipped.
 */
package org.quanolin.intellij.community.file;

import com.intellij.json.psi.JsonFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.file.UpdateAddedFileProcessor;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;
import com.intellij.util.IncorrectOperationException;

import org.quanolin.intellij.community.common.conf.JView;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewUpdateAddedFileProcessor extends UpdateAddedFileProcessor {

  @Override
  public boolean canProcessElement(@NotNull PsiFile file) {
    if (file instanceof JsonFile) {
      return file.getName().endsWith(".view.json");
    }
    return false;
  }

  @Override
  public void update(PsiFile file, @Nullable PsiFile originalElement) throws IncorrectOperationException {
    if (file != null && !(file.getViewProvider() instanceof TemplateLanguageFileViewProvider)) {
      if (file instanceof JsonFile) {
        var name = file.getName();
        // For example, "orderList.view.json" gives "orderList", which is used for both the name
        // tag and the URL.
        var newName = name.replace(".view.json", "");
        JView.setNameTagIfChanged((JsonFile) file, newName);
        JView.setUrlViewIfChanged((JsonFile) file, newName);
      }
    }
  }

}
