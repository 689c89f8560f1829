package org.quanolin.intellij.community.language.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;

import org.quanolin.intellij.community.language.SimpleFile;
import org.quanolin.intellij.community.language.SimpleFileType;
import org.quanolin.intellij.community.language.psi.impl.SimplePropertyImpl;
import org.jetbrains.annotations.NotNull;

/**
 * Builds Simple PSI from text, through a dummy SimpleFile.
 */
public class SimpleElementFactory {

    /**
     * The name is parsed on its own, so a plain name gives a property holding just a KEY. Used by
     * SimplePropertyImpl.setName to make the new KEY token.
     */
    public static SimplePropertyImpl createProperty(@NotNull Project project, @NotNull String name) {
        SimpleFile file = createFile(project, name);
        return PsiTreeUtil.findChildOfType(file, SimplePropertyImpl.class);
    }

    @NotNull
    private static SimpleFile createFile(@NotNull Project project, @NotNull String text) {
        String name = "dummy.simple";
        return (SimpleFile) PsiFileFactory.getInstance(project).createFileFromText(name, SimpleFileType.INSTANCE, text);
    }

}
