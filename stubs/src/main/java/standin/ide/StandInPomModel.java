// Stand-in for IntelliJ IDEA: the project's PomModel. Runs a PSI change inside the core's PSI-modification bracket,
// then tells the rest of the core about it: the file's document is updated, caches are dropped, PSI listeners hear it.
package standin.ide;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.pom.PomModel;
import com.intellij.pom.PomModelAspect;
import com.intellij.pom.PomTransaction;
import com.intellij.pom.event.PomChangeSet;
import com.intellij.pom.event.PomModelEvent;
import com.intellij.pom.tree.TreeAspect;
import com.intellij.lang.ASTNode;
import com.intellij.pom.tree.events.impl.TreeChangeEventImpl;
import com.intellij.pom.tree.events.impl.TreeChangeImpl;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.DebugUtil;
import com.intellij.psi.impl.PsiDocumentManagerBase;
import com.intellij.psi.impl.PsiManagerImpl;
import com.intellij.psi.impl.PsiTreeChangeEventImpl;
import com.intellij.util.IncorrectOperationException;

public class StandInPomModel extends UserDataHolderBase implements PomModel {
    private final Project project;
    private final TreeAspect treeAspect = new TreeAspect();
    private boolean formatting;

    public StandInPomModel(Project project) {
        this.project = project;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends PomModelAspect> T getModelAspect(Class<T> aClass) {
        return aClass.isInstance(treeAspect) ? (T) treeAspect : null;
    }

    @Override
    public void runTransaction(PomTransaction transaction) throws IncorrectOperationException {
        PsiManager manager = PsiManager.getInstance(project);
        PsiManagerImpl managerImpl = manager instanceof PsiManagerImpl ? (PsiManagerImpl) manager : null;
        PsiElement scope = transaction.getChangeScope();
        PsiFile file = scope == null ? null : scope instanceof PsiFile ? (PsiFile) scope : scope.getContainingFile();
        if (managerImpl != null) managerImpl.beforeChange(true);
        // as the IDE's PomModel: the change of a physical file reaches its document (and the document's caret and markers)
        PsiDocumentManagerBase docs = PsiDocumentManager.getInstance(project) instanceof PsiDocumentManagerBase pdm ? pdm : null;
        Document document = docs != null && file != null && file.isPhysical() ? docs.getDocument(file) : null;
        if (document != null) docs.getSynchronizer().startTransaction(project, document, file);
        DebugUtil.startPsiModification("standin PomModel transaction");
        try {
            transaction.run();
        } finally {
            DebugUtil.finishPsiModification();
        }
        PomModelEvent event = transaction.getAccumulatedEvent();
        PomChangeSet changes = event == null ? null : event.getChangeSet(treeAspect);
        if (document != null) {
            if (changes instanceof TreeChangeEventImpl) docs.getSynchronizer().processEvents((TreeChangeEventImpl) changes, file);
            docs.getSynchronizer().commitTransaction(document);
        }
        if (managerImpl != null) {
            if (file != null) {
                PsiTreeChangeEventImpl psiEvent = new PsiTreeChangeEventImpl(manager);
                psiEvent.setParent(scope);
                psiEvent.setFile(file);
                psiEvent.setGenericChange(true);
                managerImpl.childrenChanged(psiEvent);
            }
            managerImpl.afterChange(true);
        }
        // not while a document is committed: then the PSI takes the document's text as it is
        boolean committing = PsiDocumentManager.getInstance(project) instanceof PsiDocumentManagerBase pdm && pdm.isCommitInProgress();
        if (changes instanceof TreeChangeEventImpl && !formatting && !committing) formatAdded((TreeChangeEventImpl) changes);
        // an injected file's change reaches its host, as through the IDE's injected document
        if (file != null && !file.isPhysical() && changes != null) standin.ide.ext.Injections.writeBack(file);
    }

    /** Puts each added import, member or statement on its own line (there is no real formatter). */
    private void formatAdded(TreeChangeEventImpl changes) {
        formatting = true;
        try {
            for (TreeChangeImpl change : changes.getSortedChanges()) {
                ASTNode parent = change.getChangedParent();
                for (ASTNode child : change.getAffectedChildren()) {
                    if (child.getTreeParent() == parent) StandInCodeStyleManager.lineBreaksAround(parent, child);
                }
            }
        } catch (RuntimeException e) {
            // formatting is best effort
        } finally {
            formatting = false;
        }
    }
}
