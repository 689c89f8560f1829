// Stand-in for IntelliJ IDEA: the Java code style manager; shortens fully-qualified class names (adding imports),
// adds imports and removes unused ones. Everything else comes from the core's CoreJavaCodeStyleManager.
package standin.ide;

import com.intellij.core.CoreJavaCodeStyleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.PsiPackageStatement;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiReferenceParameterList;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shortens qualified references to top-level classes, adding imports where the short name is free,
 * and removes unused or repeated single-class imports. Unlike IntelliJ, it never sorts imports or
 * folds them into on-demand form, and it applies no code style settings.
 */
public class StandInJavaCodeStyleManager extends CoreJavaCodeStyleManager {
    private final Project project;

    public StandInJavaCodeStyleManager(Project project) {
        this.project = project;
    }

    @Override
    public PsiElement shortenClassReferences(PsiElement element) throws IncorrectOperationException {
        return shorten(element, null);
    }

    @Override
    public PsiElement shortenClassReferences(PsiElement element, int flags) throws IncorrectOperationException {
        // The flags are ignored here, so options such as leaving imports unadded have no effect,
        // unlike IntelliJ.
        return shorten(element, null);
    }

    @Override
    public void shortenClassReferences(PsiElement element, int startOffset, int endOffset) throws IncorrectOperationException {
        TextRange range = new TextRange(startOffset, endOffset).shiftRight(element.getTextRange().getStartOffset());
        shorten(element, range);
    }

    /**
     * Replaces "a.b.C" by "C" wherever the class resolves and the short name can refer to it:
     * it already does (same package, java.lang, existing import), or an import is added because
     * nothing else in the file takes that name. References inside imports, the package
     * statement and javadoc stay as they are. Innermost references go first, so the type
     * arguments of a reference are shortened before it is.
     */
    private PsiElement shorten(PsiElement element, TextRange range) {
        PsiFile file = element.getContainingFile();
        if (!(file instanceof PsiJavaFile)) return element;
        List<PsiJavaCodeReferenceElement> refs = new ArrayList<>();
        if (element instanceof PsiJavaCodeReferenceElement) refs.add((PsiJavaCodeReferenceElement) element);
        refs.addAll(PsiTreeUtil.findChildrenOfType(element, PsiJavaCodeReferenceElement.class));
        PsiElement result = element;
        for (int i = refs.size() - 1; i >= 0; i--) {
            PsiJavaCodeReferenceElement ref = refs.get(i);
            if (!ref.isValid()) continue;
            if (range != null && !range.contains(ref.getTextRange())) continue;
            PsiElement replaced = shortenOne((PsiJavaFile) file, ref);
            if (replaced != null && ref == element) result = replaced;
        }
        return result;
    }

    private PsiElement shortenOne(PsiJavaFile file, PsiJavaCodeReferenceElement ref) {
        if (!ref.isQualified()) return null;
        if (PsiTreeUtil.getParentOfType(ref, PsiImportStatementBase.class, PsiPackageStatement.class, PsiDocComment.class) != null) {
            return null;
        }
        PsiElement qualifier = ref.getQualifier();
        if (!(qualifier instanceof PsiJavaCodeReferenceElement)) return null;
        PsiElement qualifierTarget = ((PsiJavaCodeReferenceElement) qualifier).resolve();
        if (!(qualifierTarget instanceof PsiPackage)) return null;
        PsiElement target = ref.resolve();
        if (!(target instanceof PsiClass) || target instanceof PsiTypeParameter) return null;
        PsiClass psiClass = (PsiClass) target;
        String shortName = psiClass.getName();
        // Nested classes are never shortened here, whereas IntelliJ can shorten them to their
        // short name.
        if (shortName == null || psiClass.getQualifiedName() == null || psiClass.getContainingClass() != null) return null;

        if (!refersTo(shortName, ref, psiClass)) {
            if (resolveShort(shortName, ref) != null) return null; // the short name means another class here
            if (!addImport(file, psiClass)) return null;
            if (!refersTo(shortName, ref, psiClass)) return null;
        }
        PsiElementFactory factory = JavaPsiFacade.getElementFactory(project);
        if (ref instanceof PsiReferenceExpression) {
            return ref.replace(factory.createExpressionFromText(shortName, ref));
        }
        PsiReferenceParameterList params = ref.getParameterList();
        String text = shortName + (params == null ? "" : params.getText());
        return ref.replace(factory.createReferenceFromText(text, ref));
    }

    private PsiClass resolveShort(String shortName, PsiElement context) {
        return JavaPsiFacade.getInstance(project).getResolveHelper().resolveReferencedClass(shortName, context);
    }

    private boolean refersTo(String shortName, PsiElement context, PsiClass psiClass) {
        PsiClass found = resolveShort(shortName, context);
        return found != null && found.getManager().areElementsEquivalent(found, psiClass);
    }

    /** Adds "import a.b.C;" unless the class is already imported or another import holds its short name. */
    @Override
    public boolean addImport(PsiJavaFile file, PsiClass psiClass) {
        String fqn = psiClass.getQualifiedName();
        PsiImportList list = file.getImportList();
        if (fqn == null || list == null) return false;
        for (PsiImportStatement statement : list.getImportStatements()) {
            String imported = statement.getQualifiedName();
            if (statement.isOnDemand() || imported == null) continue;
            if (imported.equals(fqn)) return true;
            if (imported.endsWith("." + psiClass.getName())) return false;
        }
        String pkg = file.getPackageName();
        String classPkg = fqn.contains(".") ? fqn.substring(0, fqn.lastIndexOf('.')) : "";
        if (classPkg.equals(pkg) || classPkg.equals("java.lang")) return true;
        list.add(JavaPsiFacade.getElementFactory(project).createImportStatement(psiClass));
        return true;
    }

    /** Removes single-class imports whose name the file never uses, and repeated imports. */
    @Override
    public void optimizeImports(PsiFile file) throws IncorrectOperationException {
        // Only removes imports; unlike IntelliJ's optimizeImports, it does not reorder them.
        // On-demand and static imports stay unless the same text appears twice.
        if (file instanceof PsiJavaFile) removeRedundantImports((PsiJavaFile) file);
    }

    @Override
    public void removeRedundantImports(PsiJavaFile file) throws IncorrectOperationException {
        for (PsiImportStatementBase statement : findRedundantImports(file)) statement.delete();
    }

    @Override
    public Collection<PsiImportStatementBase> findRedundantImports(PsiJavaFile file) {
        List<PsiImportStatementBase> out = new ArrayList<>();
        PsiImportList list = file.getImportList();
        if (list == null) return out;
        Set<String> used = new HashSet<>();
        for (PsiJavaCodeReferenceElement ref : PsiTreeUtil.findChildrenOfType(file, PsiJavaCodeReferenceElement.class)) {
            if (PsiTreeUtil.isAncestor(list, ref, false) || ref.isQualified()) continue;
            if (ref.getReferenceName() != null) used.add(ref.getReferenceName());
        }
        for (PsiReferenceExpression e : PsiTreeUtil.findChildrenOfType(file, PsiReferenceExpression.class)) {
            if (!PsiTreeUtil.isAncestor(list, e, false) && !e.isQualified() && e.getReferenceName() != null) used.add(e.getReferenceName());
        }
        Set<String> seen = new HashSet<>();
        for (PsiImportStatementBase statement : list.getAllImportStatements()) {
            String text = statement.getText().replaceAll("\\s+", "");
            if (!seen.add(text)) {
                out.add(statement);
                continue;
            }
            if (statement.isOnDemand() || !(statement instanceof PsiImportStatement)) continue;
            String name = ((PsiImportStatement) statement).getQualifiedName();
            if (name == null) continue;
            String shortName = name.substring(name.lastIndexOf('.') + 1);
            if (!used.contains(shortName)) out.add(statement);
        }
        return out;
    }
}
