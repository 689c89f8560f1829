// Stand-in for IntelliJ IDEA: a titled group of file templates (shown in Settings), written from the plugin's calls.
package com.intellij.ide.fileTemplates;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileTemplateGroupDescriptor extends FileTemplateDescriptor {
    private final String title;
    private final List<FileTemplateDescriptor> templates = new ArrayList<>();

    public FileTemplateGroupDescriptor(String title, Icon icon, FileTemplateDescriptor... templates) {
        super(title, icon);
        this.title = title;
        this.templates.addAll(Arrays.asList(templates));
    }

    public String getTitle() {
        return title;
    }

    public FileTemplateDescriptor[] getTemplates() {
        return templates.toArray(new FileTemplateDescriptor[0]);
    }

    public void addTemplate(FileTemplateDescriptor descriptor) {
        templates.add(descriptor);
    }

    public void addTemplate(String fileName) {
        templates.add(new FileTemplateDescriptor(fileName));
    }
}
