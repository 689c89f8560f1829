/*
 * Answers two questions about where code comes from: whether a module depends on a named library
 * whose name contains none of the given substrings, and whether a class's file lies in project
 * source content rather than in library classes.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ModuleLibUtils {
    public static boolean moduleContainsLibraryMatching(Module module, List<String> namesToExclude) {
        // Module root model reads happen inside a read action.
        return ReadAction.compute(() -> {
            AtomicBoolean found = new AtomicBoolean(false);
            ModuleRootManager.getInstance(module)
                    .orderEntries()
                    .librariesOnly()
                    .forEachLibrary(library -> {
                        String libName = library.getName();
                        // Returning false stops the walk at the first hit, and unnamed libraries
                        // are skipped. With ["junit"] and the libraries "junit-4" and "guava",
                        // guava makes the result true.
                        if (libName != null && namesToExclude.stream().noneMatch(libName::contains)) {
                            found.set(true);
                            return false;
                        }
                        return true;
                    });
            return found.get();
        });
    }

    public static boolean isFromProjectSources(PsiClass psiClass) {
        VirtualFile vf = psiClass.getContainingFile().getVirtualFile();
        if (vf == null) return false;

        ProjectFileIndex index = ProjectFileIndex.getInstance(psiClass.getProject());
        return index.isInSourceContent(vf) && !index.isInLibraryClasses(vf);
    }
}
