// Stand-in for IntelliJ IDEA: creates a file from merged template text when no registered handler takes the template (Java: named after its class, the class is returned).
package standin.ide.templates;

import com.intellij.ide.fileTemplates.CreateFromTemplateHandler;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.IncorrectOperationException;

import java.util.Map;

public class DefaultCreateFromTemplateHandler implements CreateFromTemplateHandler {
    @Override
    public boolean handlesTemplate(FileTemplate template) {
        return true;
    }

    @Override
    public PsiElement createFromTemplate(Project project, PsiDirectory directory, String fileName, FileTemplate template,
                                         String templateText, Map<String, Object> props) throws IncorrectOperationException {
        String ext = template.getExtension();
        PsiFileFactory factory = PsiFileFactory.getInstance(project);
        // Unlike IntelliJ's default handler, which leaves Java templates to a separate Java
        // handler, this one parses Java text itself, ignores fileName, names the file after its
        // first class and returns that class.
        if ("java".equals(ext)) {
            PsiFile parsed = factory.createFileFromText("Dummy.java", JavaLanguage.INSTANCE, templateText);
            PsiClass[] classes = parsed instanceof PsiJavaFile ? ((PsiJavaFile) parsed).getClasses() : PsiClass.EMPTY_ARRAY;
            if (classes.length == 0 || classes[0].getName() == null) {
                throw new IncorrectOperationException("Template '" + template.getName() + "' did not produce a Java class:\n" + templateText);
            }
            String name = classes[0].getName() + ".java";
            directory.checkCreateFile(name);
            PsiFile file = factory.createFileFromText(name, JavaLanguage.INSTANCE, templateText);
            PsiFile added = (PsiFile) directory.add(file);
            if (template.isReformatCode()) added = reformat(project, added);
            PsiClass[] addedClasses = ((PsiJavaFile) added).getClasses();
            return addedClasses.length > 0 ? addedClasses[0] : added;
        }
        String name = fileName;
        if (name == null || name.isEmpty()) {
            Object n = props.get("NAME");
            if (n == null) throw new IncorrectOperationException("No file name for template " + template.getName());
            name = n.toString();
        }
        if (!name.endsWith("." + ext)) name = name + "." + ext;
        directory.checkCreateFile(name);
        FileType type = FileTypeRegistry.getInstance().getFileTypeByFileName(name);
        PsiFile file = factory.createFileFromText(name, type, templateText);
        PsiFile added = (PsiFile) directory.add(file);
        return template.isReformatCode() ? reformat(project, added) : added;
    }

    private static PsiFile reformat(Project project, PsiFile file) {
        try {
            PsiElement r = CodeStyleManager.getInstance(project).reformat(file);
            return r instanceof PsiFile ? (PsiFile) r : file;
        } catch (RuntimeException e) {
            // no code style service: the file keeps the template's layout
            return file;
        }
    }

    @Override
    public boolean canCreate(PsiDirectory[] dirs) {
        return true;
    }

    @Override
    public boolean isNameRequired() {
        return true;
    }

    @Override
    public String getErrorMessage() {
        return "Cannot create file";
    }

    @Override
    public void prepareProperties(Map<String, Object> props) {
    }
}
