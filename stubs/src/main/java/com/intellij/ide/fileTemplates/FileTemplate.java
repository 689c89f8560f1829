// Stand-in for IntelliJ IDEA: a file template (name, extension, Velocity text, flags), written from the plugin's calls.
package com.intellij.ide.fileTemplates;

public interface FileTemplate extends Cloneable {
    String getName();

    void setName(String name);

    /** Extension of the created file, e.g. "java" or "widget.json". */
    String getExtension();

    void setExtension(String extension);

    String getText();

    void setText(String text);

    String getDescription();

    boolean isReformatCode();

    void setReformatCode(boolean reformat);

    boolean isLiveTemplateEnabled();

    void setLiveTemplateEnabled(boolean value);

    default String getQualifiedName() {
        return getName() + "." + getExtension();
    }

    FileTemplate clone();
}
