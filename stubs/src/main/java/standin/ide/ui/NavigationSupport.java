// Stand-in for IntelliJ IDEA: PsiNavigationSupport (what PsiElement.navigate uses): navigating opens the
// element's file in the FileEditorManager at the element's offset (recorded in Shown).
package standin.ide.ui;

import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds an OpenFileDescriptor for the navigation element's file, at the element's text offset, or
 * -1 when the element is a file. A directory only records a project-view entry in Shown, unlike
 * IntelliJ, which selects the directory in the Project view.
 */
public final class NavigationSupport extends PsiNavigationSupport {
  @Override
  public @Nullable Navigatable getDescriptor(@NotNull PsiElement element) {
    PsiElement target = element.getNavigationElement();
    if (target == null) {
      target = element;
    }
    if (target instanceof PsiDirectory dir) {
      return new Navigatable() {
        @Override
        public void navigate(boolean requestFocus) {
          navigateToDirectory(dir, requestFocus);
        }

        @Override
        public boolean canNavigate() {
          return true;
        }
      };
    }
    PsiFile file = target.getContainingFile();
    VirtualFile vf = file == null ? null : file.getOriginalFile().getVirtualFile();
    if (vf == null) {
      return null;
    }
    int offset = target instanceof PsiFile ? -1 : target.getTextOffset();
    return new OpenFileDescriptor(target.getProject(), vf, offset);
  }

  @Override
  public @NotNull Navigatable createNavigatable(@NotNull Project project, @NotNull VirtualFile vFile, int offset) {
    return new OpenFileDescriptor(project, vFile, offset);
  }

  @Override
  public boolean canNavigate(@Nullable PsiElement element) {
    return element != null && getDescriptor(element) != null;
  }

  @Override
  public void navigateToDirectory(@NotNull PsiDirectory psiDirectory, boolean requestFocus) {
    Shown.record(Shown.Kind.OPEN_FILE, "project view", psiDirectory.getVirtualFile().getPath());
  }
}
