// Stand-in for IntelliJ IDEA: finds project files by name or extension (walks the project folder, and jar libraries for library scopes).
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import standin.ide.StandInSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FilenameIndex {
    /** Files whose name ends with "." + ext (ext without its leading dot, e.g. "widget.json"). */
    public static Collection<VirtualFile> getAllFilesByExt(Project project, String ext, GlobalSearchScope scope) {
        String suffix = "." + ext;
        List<VirtualFile> out = new ArrayList<>();
        for (VirtualFile f : StandInSearch.files(project, scope)) {
            if (f.getName().endsWith(suffix)) out.add(f);
        }
        return out;
    }

    public static PsiFile[] getFilesByName(Project project, String name, GlobalSearchScope scope) {
        List<PsiFile> out = new ArrayList<>();
        PsiManager manager = PsiManager.getInstance(project);
        for (VirtualFile f : StandInSearch.files(project, scope)) {
            if (!f.getName().equals(name)) continue;
            PsiFile psi = manager.findFile(f);
            if (psi != null) out.add(psi);
        }
        return out.toArray(PsiFile.EMPTY_ARRAY);
    }

    public static Collection<VirtualFile> getVirtualFilesByName(String name, GlobalSearchScope scope) {
        List<VirtualFile> out = new ArrayList<>();
        for (Project project : StandInSearch.projectsOf(scope)) {
            for (VirtualFile f : StandInSearch.files(project, scope)) {
                if (f.getName().equals(name)) out.add(f);
            }
        }
        return out;
    }
}
