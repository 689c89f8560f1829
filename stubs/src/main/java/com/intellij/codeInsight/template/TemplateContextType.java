// Stand-in for IntelliJ IDEA: a live-template context (where a template may be expanded), written from the plugin's calls.
package com.intellij.codeInsight.template;

public abstract class TemplateContextType {
    private final String contextId;
    private final String presentableName;

    protected TemplateContextType(String id, String presentableName) {
        this.contextId = id;
        this.presentableName = presentableName;
    }

    public String getContextId() {
        return contextId;
    }

    public String getPresentableName() {
        return presentableName;
    }

    public abstract boolean isInContext(TemplateActionContext templateActionContext);

    @Override
    public String toString() {
        return contextId;
    }
}
