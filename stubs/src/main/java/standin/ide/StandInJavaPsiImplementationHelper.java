// Stand-in for IntelliJ IDEA: the core's Java PSI helper, answering where new members and imports go.
package standin.ide;

import com.intellij.core.CoreJavaPsiImplementationHelper;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiImportStaticStatement;
import com.intellij.psi.PsiMember;

public class StandInJavaPsiImplementationHelper extends CoreJavaPsiImplementationHelper {
    public StandInJavaPsiImplementationHelper(Project project) {
        super(project);
    }

    /** New members go in front of the class's closing brace. */
    @Override
    public PsiElement getDefaultMemberAnchor(PsiClass psiClass, PsiMember member) {
        return psiClass.getRBrace();
    }

    /**
     * Imports are kept in name order (static imports after the others): the new import goes in
     * front of the first import that sorts after it; null (appended at the end) if none does.
     */
    @Override
    public ASTNode getDefaultImportAnchor(PsiImportList list, PsiImportStatementBase statement) {
        String key = sortKey(statement);
        for (PsiImportStatementBase existing : list.getAllImportStatements()) {
            if (existing != statement && sortKey(existing).compareTo(key) > 0) return existing.getNode();
        }
        return null;
    }

    private static String sortKey(PsiImportStatementBase s) {
        String text = s.getImportReference() == null ? s.getText() : s.getImportReference().getCanonicalText();
        return (s instanceof PsiImportStaticStatement ? "1" : "0") + text;
    }
}
