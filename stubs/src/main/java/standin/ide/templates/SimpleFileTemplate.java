// Stand-in for IntelliJ IDEA: a file template held in memory (read from a .ft resource or made in code).
package standin.ide.templates;

import com.intellij.ide.fileTemplates.FileTemplate;

public class SimpleFileTemplate implements FileTemplate {
    private String name;
    private String extension;
    private String text;
    private String description = "";
    private boolean reformatCode = true;
    private Boolean liveTemplateEnabled;

    public SimpleFileTemplate(String name, String extension, String text) {
        this.name = name;
        this.extension = extension;
        this.text = text == null ? "" : text;
    }

    @Override public String getName() { return name; }
    @Override public void setName(String name) { this.name = name; }
    @Override public String getExtension() { return extension; }
    @Override public void setExtension(String extension) { this.extension = extension; }
    @Override public String getText() { return text; }
    @Override public void setText(String text) { this.text = text == null ? "" : text; }
    @Override public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description == null ? "" : description; }
    @Override public boolean isReformatCode() { return reformatCode; }
    @Override public void setReformatCode(boolean reformat) { this.reformatCode = reformat; }

    /** Unless set, a template is live-template enabled when its text keeps a $VAR$ marker through Velocity (an escaped #[[$X$]]#). */
    @Override
    public boolean isLiveTemplateEnabled() {
        // For example, a text holding #[[$END$]]# gives true until setLiveTemplateEnabled(false)
        // is called, while a text with only ${NAME} gives false.
        return liveTemplateEnabled != null ? liveTemplateEnabled : text.contains("#[[$");
    }

    @Override public void setLiveTemplateEnabled(boolean value) { this.liveTemplateEnabled = value; }

    @Override
    public SimpleFileTemplate clone() {
        SimpleFileTemplate c = new SimpleFileTemplate(name, extension, text);
        c.description = description;
        c.reformatCode = reformatCode;
        c.liveTemplateEnabled = liveTemplateEnabled;
        return c;
    }

    @Override
    public String toString() {
        return getQualifiedName();
    }
}
