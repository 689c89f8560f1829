/*
 * Turns template text into a JSON meta file whose name is read from its own content. The text is
 * parsed as JSON in memory, and getNameFromJsonFile, supplied by subclasses, extracts the name.
 * That name must be an identifier the target directory accepts with the extension. The file is
 * renamed, added to the directory and optionally queued for reformatting. The extension defaults
 * to platform, and handlesTemplate selects templates by that dotted suffix.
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

public abstract class PlatformFilesFromTemplateGroupHandler implements CreateFromTemplateHandler {


    /**
     * Throws IncorrectOperationException when name is not a valid Java identifier or the directory
     * cannot take name.ext, such as when that file already exists.
     */
    public static void checkCreate(@NotNull final PsiDirectory directory, String name, String ext) throws IncorrectOperationException {
        PsiUtil.checkIsIdentifier(directory.getManager(), name);
        String fileName = name + "." + ext;
        directory.checkCreateFile(fileName);
    }

    /**
     * Always true, so the array overload accepts any non-empty array of directories.
     */
    public static boolean canCreate(final PsiDirectory dir) {
        return true;
    }

    public JsonFile createFilesFromTemplateGroupHandler(final Project project,
            final PsiDirectory directory,
            String content, boolean reformat) throws IncorrectOperationException {
        String ext = getTargetExtensionWithoutLeadingDot();
        // This file name only serves the in-memory parse; the final name is set once the JSON
        // yields one.
        String fileName = "myWidget." + ext;
        final PsiFile psiFile = PsiFileFactory.getInstance(project)
                .createFileFromText(fileName, JsonLanguage.INSTANCE, content, false, false);
        if (!(psiFile instanceof JsonFile)) {
            throw new IncorrectOperationException(
                    "This template did not produce a Json file\n" + psiFile.getText());
        }
        JsonFile jsonFile = (JsonFile) psiFile;
        // Subclasses return null when the JSON carries no name, which aborts creation below.
        String name = getNameFromJsonFile(jsonFile);

        if (name == null) {
            throw new IncorrectOperationException(
                    "This template did not produce name tag required for meta files\n" + psiFile.getText()
            );
        }

        // Checking before setName and add ensures a bad or duplicate name adds nothing to the
        // directory.
        checkCreate(directory, name, ext);
        jsonFile = (JsonFile) jsonFile.setName(name + "." + ext);
        // Later steps use the element returned by add, which lives in the directory, not the
        // in-memory parse.
        final PsiElement addedElement = directory.add(jsonFile);

        if (addedElement instanceof JsonFile) {
            jsonFile = (JsonFile) addedElement;
        } else {
            throw new IncorrectOperationException("not json file");
        }


        if (reformat) {
            final CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(project);
            // The reformat is deferred until code style settings are computed instead of running
            // now.
            codeStyleManager.scheduleReformatWhenSettingsComputed(jsonFile);
        }
        return jsonFile;
    }

    abstract String getNameFromJsonFile(JsonFile jsonFile);

    @NotNull
    public String getTargetExtensionWithoutLeadingDot() {
        return "platform";
    }

    @Override
    public boolean handlesTemplate(@NotNull FileTemplate template) {
        // The dot is part of the match: template base with extension platform gives base.platform
        // and matches, while extension myplatform gives x.myplatform and does not.
        return (template.getName() + "." + template
                .getExtension()).endsWith("." + getTargetExtensionWithoutLeadingDot());
    }

    @NotNull
    @Override
    public PsiElement createFromTemplate(@NotNull final Project project, @NotNull final PsiDirectory directory, String fileName,
            @NotNull final FileTemplate template, @NotNull final String templateText, @NotNull final Map<String, Object> props)
            throws IncorrectOperationException {
        // fileName and props are ignored because the created file is named from its JSON content.
        return createFilesFromTemplateGroupHandler(project, directory, templateText, template.isReformatCode());
    }

    @Override
    public boolean canCreate(final PsiDirectory[] dirs) {
        // Returns on the first accepted directory; an empty array returns false.
        for (PsiDirectory dir : dirs) {
            if (canCreate(dir)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isNameRequired() {
        // No name prompt is needed because the name comes from the template's generated JSON.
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
        return "Create Meta from Template";
    }

}
