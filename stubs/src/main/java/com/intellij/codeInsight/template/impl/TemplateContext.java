// Stand-in for IntelliJ IDEA: the contexts (by id) a live template is enabled in, written from the plugin's calls.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.TemplateContextType;

import java.util.LinkedHashMap;
import java.util.Map;

public class TemplateContext {
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();

    public boolean isEnabled(TemplateContextType contextType) {
        return contextType != null && Boolean.TRUE.equals(enabled.get(contextType.getContextId()));
    }

    public void setEnabled(TemplateContextType contextType, boolean value) {
        enabled.put(contextType.getContextId(), value);
    }

    public void setEnabled(String contextId, boolean value) {
        enabled.put(contextId, value);
    }

    /** Ids of the contexts set to enabled. */
    public Map<String, Boolean> getOptions() {
        return enabled;
    }

    @Override
    public String toString() {
        return enabled.toString();
    }
}
