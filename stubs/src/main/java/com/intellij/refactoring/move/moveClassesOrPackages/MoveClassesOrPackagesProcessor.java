// Stand-in for IntelliJ IDEA: moves classes to another package (file moved, package statement and references updated, listeners told), written from the plugin's calls.
package com.intellij.refactoring.move.moveClassesOrPackages;

import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.MoveDestination;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.usageView.UsageInfo;
import org.jetbrains.annotations.Nullable;
import standin.ide.services.TemplateServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MoveClassesOrPackagesProcessor extends BaseRefactoringProcessor {
    private final PsiElement[] elements;
    private final MoveDestination destination;
    private final MoveCallback callback;
    private final List<PsiElement> moved = new ArrayList<>();

    public MoveClassesOrPackagesProcessor(Project project, PsiElement[] elements, MoveDestination moveDestination,
                                          boolean searchInComments, boolean searchInNonJavaFiles, @Nullable MoveCallback moveCallback) {
        // The searchInComments and searchInNonJavaFiles flags are ignored here, while IntelliJ's
        // processor uses them to also update the names in comments, strings and non-Java files.
        super(project);
        this.elements = elements;
        this.destination = moveDestination;
        this.callback = moveCallback;
    }

    /** References to the moved classes (from outside their own files). */
    @Override
    protected UsageInfo[] findUsages() {
        List<UsageInfo> usages = new ArrayList<>();
        for (PsiElement e : elements) {
            // Packages among the elements are skipped here, though IntelliJ's processor moves
            // packages as well as classes.
            if (!(e instanceof PsiClass)) continue;
            for (PsiReference ref : ReferencesSearch.search(e, GlobalSearchScope.projectScope(e.getProject()), false).findAll()) {
                if (ref.getElement().getContainingFile() != e.getContainingFile()) usages.add(new MoveUsage(ref, (PsiClass) e));
            }
        }
        return usages.toArray(UsageInfo.EMPTY_ARRAY);
    }

    @Override
    protected void performRefactoring(UsageInfo[] found) {
        // imports first: once they name the moved class, the short names elsewhere stay short when rebound
        UsageInfo[] usages = found.clone();
        Arrays.sort(usages, Comparator.comparing(u -> PsiTreeUtil.getParentOfType(u.getElement(), PsiImportStatementBase.class) == null));
        Map<PsiFile, List<PsiClass>> byFile = new LinkedHashMap<>();
        for (PsiElement e : elements) {
            if (e instanceof PsiClass && e.getContainingFile() != null) {
                byFile.computeIfAbsent(e.getContainingFile(), f -> new ArrayList<>()).add((PsiClass) e);
            }
        }
        for (Map.Entry<PsiFile, List<PsiClass>> entry : byFile.entrySet()) {
            PsiFile file = entry.getKey();
            Map<String, RefactoringElementListener> listeners = new LinkedHashMap<>();
            for (PsiClass c : entry.getValue()) listeners.put(c.getName(), TemplateServices.listenerFor(c));
            String oldPath = file.getVirtualFile() != null ? file.getVirtualFile().getPath() : file.getName();
            PsiDirectory target = destination.getTargetDirectory(file);
            PsiFile newFile = file;
            if (!target.equals(file.getContainingDirectory())) {
                newFile = (PsiFile) target.add(file);
                file.delete();
            }
            PsiPackage pkg = JavaDirectoryService.getInstance().getPackage(target);
            if (newFile instanceof PsiClassOwner && pkg != null) ((PsiClassOwner) newFile).setPackageName(pkg.getQualifiedName());
            for (PsiClass newClass : ((PsiClassOwner) newFile).getClasses()) {
                for (UsageInfo u : usages) {
                    if (u instanceof MoveUsage && newClass.getName() != null && newClass.getName().equals(((MoveUsage) u).className)) {
                        PsiReference ref = u.getReference();
                        if (ref != null && ref.getElement().isValid()) ref.bindToElement(newClass);
                    }
                }
                moved.add(newClass);
                RefactoringElementListener l = listeners.get(newClass.getName());
                // Each moved class is also passed to TemplateServices.record, a step with no
                // counterpart in IntelliJ's processor.
                TemplateServices.record("moved class " + newClass.getQualifiedName() + " (from " + oldPath + ")");
                if (l != null) l.elementMoved(newClass);
            }
        }
    }

    @Override
    public void run() {
        super.run();
        if (callback != null) callback.refactoringCompleted();
    }

    /** The classes as they are after the move. */
    public List<PsiElement> getMovedElements() {
        return moved;
    }

    private static final class MoveUsage extends UsageInfo {
        final String className;

        MoveUsage(PsiReference ref, PsiClass target) {
            super(ref);
            this.className = target.getName();
        }
    }
}
