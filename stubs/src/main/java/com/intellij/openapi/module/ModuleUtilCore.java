// Stand-in for IntelliJ IDEA: finds the module of a file or PSI element, written from the plugin's calls.
package com.intellij.openapi.module;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class ModuleUtilCore {
    public static Module findModuleForFile(VirtualFile file, Project project) {
        if (file == null || project == null || project.isDisposed()) return null;
        return FileIndexFacade.getInstance(project).getModuleForFile(file);
    }

    public static Module findModuleForFile(PsiFile file) {
        return file == null ? null : findModuleForPsiElement(file);
    }

    /**
     * The module whose content holds the element's file. For injected fragments the host file
     * counts; for in-memory copies the original file or the context element.
     */
    public static Module findModuleForPsiElement(PsiElement element) {
        if (element == null || !element.isValid()) return null;
        Project project = element.getProject();
        if (element instanceof PsiDirectory) {
            return findModuleForFile(((PsiDirectory) element).getVirtualFile(), project);
        }
        PsiFile file = element instanceof PsiFile ? (PsiFile) element : element.getContainingFile();
        if (file == null) return null;
        InjectedLanguageManager injected = project.getService(InjectedLanguageManager.class);
        if (injected != null) {
            PsiFile top = injected.getTopLevelFile(file);
            if (top != null) file = top;
        }
        VirtualFile vf = file.getVirtualFile();
        if (vf == null) vf = file.getOriginalFile().getVirtualFile();
        if (vf == null && file.getViewProvider().getVirtualFile() != null) {
            VirtualFile light = file.getViewProvider().getVirtualFile();
            Module m = findModuleForFile(light, project);
            if (m != null) return m;
        }
        if (vf != null) return findModuleForFile(vf, project);
        PsiElement context = file.getContext();
        return context != null && context != element ? findModuleForPsiElement(context) : null;
    }
}
