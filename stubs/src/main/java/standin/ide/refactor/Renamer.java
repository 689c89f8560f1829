// Stand-in for IntelliJ IDEA: runs a rename as the IDE does (processors' prepareRenaming, references' handleElementRename, setName, listeners).
package standin.ide.refactor;

import com.intellij.openapi.application.ApplicationManager;
import standin.ide.Commands;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.usageView.UsageInfo;
import standin.ide.services.TemplateServices;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Performs a rename inside one command: every processor's prepareRenaming may add more elements,
 * and references for all of them are collected before any element changes. Unlike the IDE's
 * rename, no conflict or collision check and no preview step are run before the change is made.
 */
public final class Renamer {
    private Renamer() {
    }

    /**
     * Renames {@code element} to {@code newName} together with every element the registered processors add;
     * returns all renames done (element as it was before the rename, new name).
     */
    public static Map<PsiElement, String> rename(PsiElement element, String newName) {
        Map<PsiElement, String> all = new LinkedHashMap<>();
        all.put(element, newName);
        // every element in the map gets its processors' prepareRenaming once
        Deque<PsiElement> todo = new ArrayDeque<>();
        Set<PsiElement> prepared = new HashSet<>();
        todo.add(element);
        while (!todo.isEmpty()) {
            PsiElement e = todo.poll();
            if (!prepared.add(e)) continue;
            for (RenamePsiElementProcessor p : RenamePsiElementProcessor.allForElement(e)) {
                p.prepareRenaming(e, all.get(e), all);
            }
            for (PsiElement added : all.keySet()) {
                if (!prepared.contains(added)) todo.add(added);
            }
        }
        // usages and listeners are gathered before anything changes
        Map<PsiElement, UsageInfo[]> usages = new LinkedHashMap<>();
        Map<PsiElement, RefactoringElementListener> listeners = new LinkedHashMap<>();
        for (PsiElement e : all.keySet()) {
            List<UsageInfo> list = new ArrayList<>();
            for (PsiReference ref : ReferencesSearch.search(e, GlobalSearchScope.projectScope(e.getProject()), false).findAll()) list.add(new UsageInfo(ref));
            usages.put(e, list.toArray(UsageInfo.EMPTY_ARRAY));
            listeners.put(e, TemplateServices.listenerFor(e));
        }
        Runnable perform = () -> ApplicationManager.getApplication().runWriteAction(() -> {
            for (Map.Entry<PsiElement, String> r : all.entrySet()) {
                PsiElement e = r.getKey();
                if (!e.isValid()) continue;
                String what = describe(e);
                RenamePsiElementProcessor.forElement(e).renameElement(e, r.getValue(), usages.get(e), listeners.get(e));
                TemplateServices.record("renamed " + what + " to " + r.getValue() + " (" + usages.get(e).length + " references)");
            }
        });
        Commands.run(element.getProject(), "Rename", perform);
        return all;
    }

    private static String describe(PsiElement e) {
        String name = e instanceof com.intellij.psi.PsiNamedElement ? ((com.intellij.psi.PsiNamedElement) e).getName() : e.getText();
        return e.getClass().getSimpleName() + " '" + name + "'";
    }
}
