package org.quanolin.intellij.community.language;

import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

import org.quanolin.intellij.community.icons.PlatformIcons;
import org.jetbrains.annotations.NotNull;

/**
 * File type of SimpleLanguage. Simple text only ever lives injected into JSON values and Java
 * literals, so the extension is there for the registration and for the element factory's dummy
 * files.
 */
public final class SimpleFileType extends LanguageFileType {

    public static final SimpleFileType INSTANCE = new SimpleFileType();

    private SimpleFileType() {
        super(SimpleLanguage.INSTANCE);
    }

    /**
     * Must equal the name of the fileType registration in plugin.xml.
     */
    @Override
    public @NotNull String getName() {
        return "Simple File";
    }

    @Override
    public @NotNull String getDescription() {
        return "Simple language file";
    }

    @Override
    public @NotNull String getDefaultExtension() {
        return "simple";
    }

    @Override
    public Icon getIcon() {
        return PlatformIcons.platformTools;
    }

}
