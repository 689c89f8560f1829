/*
 * Creates JSON meta files from a template group, using the file name that the generated content
 * itself declares. The rendered template text is parsed in memory, the subclass extracts a name,
 * and the name and directory are checked. The file is then renamed to that name with a platform
 * extension and inserted into the directory, with an optional reformat scheduled. Subclasses may
 * override the default extension and must supply the name extraction.
 */
package org.quanolin.intellij.community.templateHandler;

import com.intellij.ide.fileTemplates.CreateFromTemplateHandler;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.java.JavaBundle;
import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonFile;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class PlatformFilesFromTemplateGroupHandler implements CreateFromTemplateHandler {

    /**
     * Fails with IncorrectOperationException on an invalid identifier or when the directory cannot
     * take the file; for example, Orders with ext platform checks Orders.platform.
     */
    public static void checkCreate(@NotNull PsiDirectory directory, String name, String ext)
            throws IncorrectOperationException {

        final PsiManager manager = directory.getManager();
        PsiUtil.checkIsIdentifier(manager, name);
        String fileName = name + '.' + ext;
        directory.checkCreateFile(fileName);
    }

    public static boolean canCreate(PsiDirectory dir) {
        return true;
    }

    public JsonFile createFilesFromTemplateGroupHandler(
            final Project project,
            final PsiDirectory directory,
            String content,
            final boolean reformat
    ) throws IncorrectOperationException {


        final String ext = getTargetExtensionWithoutLeadingDot();

        // temporary name; the real one is taken from the generated content
        final String fileName = "myWidget." + ext;
        // The file is parsed as JSON whatever the extension, and it exists only in memory at this
        // point.
        final PsiFile psiFile = PsiFileFactory.getInstance(project)
                .createFileFromText(fileName, JsonLanguage.INSTANCE, content, false, false);
        if (psiFile instanceof JsonFile) {
            JsonFile jsonFile = (JsonFile) psiFile;

            // Null means the content carries no name, and the error message includes the generated
            // text so the problem can be seen.
            String name = getNameFromJsonFile(jsonFile);
            if (name == null) {
                throw new IncorrectOperationException(
                        "This template did not produce name tag required for meta files\n" + psiFile.getText()
                );
            }

            // Nothing has been written yet, so a failure here has no effect on the directory.
            checkCreate(directory, name, ext);

            jsonFile = (JsonFile) jsonFile.setName(name + "." + ext);
            // The element returned by add is the one now in the directory, and it replaces the
            // in-memory file for the rest of the method.
            PsiElement addedElement = directory.add(jsonFile);
            if (addedElement instanceof JsonFile) {
                jsonFile = (JsonFile) addedElement;


                if (reformat) {
                    // Formatting waits until the code style settings are ready.
                    CodeStyleManager.getInstance(project).scheduleReformatWhenSettingsComputed(jsonFile);
                }
            } else {
                throw new IncorrectOperationException("not json file");
            }
            return jsonFile;
        } else {
            throw new IncorrectOperationException(
                    "This template did not produce a Json file\n" + psiFile.getText()
            );
        }

    }


    /**
     * Package-private, so only handlers in this package can implement it.
     */
    abstract String getNameFromJsonFile(JsonFile jsonFile);

    @NotNull
    public String getTargetExtensionWithoutLeadingDot() {
        // This is the default extension, which subclasses may override.
        return "platform";
    }

    @Override
    public boolean handlesTemplate(@NotNull FileTemplate template) {
        // Requires a leading dot before the extension; for example, Order with extension platform
        // gives Order.platform, which matches .platform.
        return (template.getName() + "." + template.getExtension())
                .endsWith("." + getTargetExtensionWithoutLeadingDot());
    }

    @NotNull
    @Override
    public PsiElement createFromTemplate(
            @NotNull Project project,
            @NotNull PsiDirectory directory,
            String fileName,
            @NotNull FileTemplate template,
            @NotNull String templateText,
            @NotNull Map<String, Object> props
    ) throws IncorrectOperationException {
        // fileName and props are not used, because the content decides the name.
        JsonFile file = createFilesFromTemplateGroupHandler(project, directory, templateText, template.isReformatCode());
        return file;
    }

    @Override
    public boolean canCreate(PsiDirectory @NotNull [] dirs) {
        // Any non-empty array yields true, since the single-directory check always passes; an
        // empty array yields false.
        for (PsiDirectory dir : dirs) {
            if (canCreate(dir)) {
                return true;
            }

        }
        return false;
    }

    @Override
    public boolean isNameRequired() {
        // No name is requested from the user, because the template output provides it.
        return false;
    }


    @Override
    public @NotNull String getErrorMessage() {
        return JavaBundle.message("title.cannot.create.class");
    }

    @Override
    public void prepareProperties(@NotNull Map<String, Object> props) {
    }

    @Override
    public @NotNull String commandName(@NotNull FileTemplate template) {
        return "Create Meta from Template";
    }


}
