/*
 * Creates a JSON meta file from a template. The template text is parsed into an in-memory
 * JsonFile, and the subclass extracts the file name from that JSON. The name is checked against
 * the target directory, the file is renamed to name.ext and added there, and a reformat can be
 * scheduled. Subclasses supply the extension and the name extraction, and handlesTemplate uses the
 * extension to choose templates. No name is asked of the user, so the name always comes from the
 * template content.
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
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractScreenOrViewOrWidgetTemplateHandler implements CreateFromTemplateHandler {


    /**
     * Throws IncorrectOperationException if name is not a valid Java identifier or the directory
     * refuses a file named name.ext, for example because it already exists.
     */
    public static void checkCreate(@NotNull final PsiDirectory directory, String name, String ext) throws IncorrectOperationException {
        PsiUtil.checkIsIdentifier(directory.getManager(), name);
        String fileName = name + "." + ext;
        directory.checkCreateFile(fileName);
    }

    /**
     * Accepts every directory, so the array overload below returns true for any non-empty array.
     */
    public static boolean canCreate(final PsiDirectory dir) {
        return true;
    }

    public JsonFile createScreenOrViewOrWidget(final Project project,
            final PsiDirectory directory,
            String content, boolean reformat) throws IncorrectOperationException {
        String ext = getTargetExtensionWithoutLeadingDot();
        // This name only labels the in-memory parse; the real name is applied after the JSON
        // provides one.
        String fileName = "myWidget." + ext;
        final PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText(fileName, JsonLanguage.INSTANCE, content, false, false);
        if (!(psiFile instanceof JsonFile)) {
            throw new IncorrectOperationException(
                    "This template did not produce a Json file\n" + psiFile.getText());
        }
        JsonFile jsonFile = (JsonFile) psiFile;
        // A null name means the subclass found no name in the JSON, and the template is rejected.
        String name = getNameFromJsonFile(jsonFile);

        if (name == null) {
            throw new IncorrectOperationException(
                    "This template did not produce name tag required for Platform meta files\n" + psiFile.getText()
            );
        }

        // Validation runs before renaming and adding, so an invalid or clashing name leaves the
        // directory untouched.
        checkCreate(directory, name, ext);
        jsonFile = (JsonFile) jsonFile.setName(name + "." + ext);
        // The element added to the directory is the one that is reformatted and returned, not the
        // in-memory parse.
        final PsiElement addedElement = directory.add(jsonFile);

        if (addedElement instanceof JsonFile) {
            jsonFile = (JsonFile) addedElement;
        } else {
            throw new IncorrectOperationException("not json file");
        }


        if (reformat) {
            final CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(project);
            // The reformat is scheduled for when code style settings are ready, not run at once.
            codeStyleManager.scheduleReformatWhenSettingsComputed(jsonFile);
        }
        return jsonFile;
    }

    abstract String getNameFromJsonFile(JsonFile jsonFile);

    @NotNull
    public abstract String getTargetExtensionWithoutLeadingDot();

    @Override
    public boolean handlesTemplate(@NotNull FileTemplate template) {
        // The suffix check has no leading dot: with extension screen, a template a.screen matches,
        // and so does a template whose extension is myscreen.
        return (template.getName() + "." + template
                .getExtension()).endsWith(getTargetExtensionWithoutLeadingDot());
    }

    @NotNull
    @Override
    public PsiElement createFromTemplate(@NotNull final Project project, @NotNull final PsiDirectory directory, String fileName,
            @NotNull final FileTemplate template, @NotNull final String templateText, @NotNull final Map<String, Object> props)
            throws IncorrectOperationException {
        // The fileName argument and props are not used; the name is taken from the template's
        // JSON.
        return createScreenOrViewOrWidget(project, directory, templateText, template.isReformatCode());
    }

    @Override
    public boolean canCreate(final PsiDirectory[] dirs) {
        // True as soon as one directory is accepted; an empty array yields false.
        for (PsiDirectory dir : dirs) {
            if (canCreate(dir)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isNameRequired() {
        // False because the name is read from the generated JSON, not entered by the user.
        return false;
    }

    @NotNull
    @Override
    public String getErrorMessage() {
        return JavaBundle.message("title.cannot.create.class");
    }

    @Override
    public void prepareProperties(@NotNull final Map<String, Object> props) {
    }

    @NotNull
    @Override
    public String commandName(@NotNull final FileTemplate template) {
        return "Create Platform Meta from Template";
    }

}
