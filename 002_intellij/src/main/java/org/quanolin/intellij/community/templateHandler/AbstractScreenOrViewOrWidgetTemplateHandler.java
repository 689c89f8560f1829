/*
 * Base class for create-from-template handlers that write JSON meta files whose final name comes
 * from the generated content, not from the name the user typed. createFromTemplate parses the
 * rendered text into an in-memory JSON file, and the subclass then reads a name from it. That name
 * and the target directory are validated, the file is renamed to the name plus the subclass's
 * extension, and it is added to the directory, with an optional reformat. Subclasses supply only
 * the extension and the name extraction.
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

public abstract class AbstractScreenOrViewOrWidgetTemplateHandler implements CreateFromTemplateHandler {

    /**
     * Throws if the name is not a valid identifier or the directory refuses the file; for example,
     * name Login with ext screen.json checks Login.screen.json.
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

    public JsonFile createScreenOrViewOrWidget(
            final Project project,
            final PsiDirectory directory,
            String content,
            final boolean reformat
    ) throws IncorrectOperationException {


        final String ext = getTargetExtensionWithoutLeadingDot();

        // temporary name; the real one is taken from the generated content
        final String fileName = "myWidget." + ext;
        // The file is created with the event system off and is not marked as a copy, so it stays
        // in memory until added to the directory.
        final PsiFile psiFile = PsiFileFactory.getInstance(project)
                .createFileFromText(fileName, JsonLanguage.INSTANCE, content, false, false);
        if (psiFile instanceof JsonFile) {
            JsonFile jsonFile = (JsonFile) psiFile;

            // A null result means the template output has no usable name, and creation stops
            // before the directory is touched.
            String name = getNameFromJsonFile(jsonFile);
            if (name == null) {
                throw new IncorrectOperationException(
                        "This template did not produce name tag required for Platform meta files\n" + psiFile.getText()
                );
            }

            // Validation runs before anything is written, so a bad name leaves the directory
            // unchanged.
            checkCreate(directory, name, ext);

            // The file is renamed before it is added, so the element placed in the directory
            // carries the final name.
            jsonFile = (JsonFile) jsonFile.setName(name + "." + ext);
            // The returned element is the one that actually sits in the directory, and it is used
            // from here on instead of the in-memory file.
            PsiElement addedElement = directory.add(jsonFile);
            if (addedElement instanceof JsonFile) {
                jsonFile = (JsonFile) addedElement;


                if (reformat) {
                    // The reformat is deferred until the code style settings are available, not
                    // run right away.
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


    abstract String getNameFromJsonFile(JsonFile jsonFile);

    @NotNull
    public abstract String getTargetExtensionWithoutLeadingDot();

    @Override
    public boolean handlesTemplate(@NotNull FileTemplate template) {
        // Matching is by suffix of name plus extension; for example, template Screen with
        // extension screen.json gives Screen.screen.json, which matches screen.json.
        return (template.getName() + "." + template.getExtension())
                .endsWith(getTargetExtensionWithoutLeadingDot());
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
        // The fileName and props arguments are ignored, because the name comes from templateText.
        @NotNull PsiElement result = createScreenOrViewOrWidget(project, directory, templateText, template.isReformatCode());
        return result;
    }

    @Override
    public boolean canCreate(PsiDirectory @NotNull [] dirs) {
        // Because the per-directory check returns true, any non-empty array gives true and an
        // empty array gives false.
        for (PsiDirectory dir : dirs) {
            if (canCreate(dir)) {
                return true;
            }

        }
        return false;
    }

    @Override
    public boolean isNameRequired() {
        // Returning false lets the template run without a user-supplied name, since the content
        // supplies it.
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
        return "Create Platform Meta from Template";
    }


}
