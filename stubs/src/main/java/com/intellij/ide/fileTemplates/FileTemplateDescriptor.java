// Stand-in for IntelliJ IDEA: names one file template resource of a template group, written from the plugin's calls.
package com.intellij.ide.fileTemplates;

import javax.swing.Icon;

public class FileTemplateDescriptor {
    private final String fileName;
    private final Icon icon;

    public FileTemplateDescriptor(String fileName) {
        this(fileName, null);
    }

    public FileTemplateDescriptor(String fileName, Icon icon) {
        this.fileName = fileName;
        this.icon = icon;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDisplayName() {
        return fileName.endsWith(".ft") ? fileName.substring(0, fileName.length() - 3) : fileName;
    }

    public Icon getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return fileName;
    }
}
