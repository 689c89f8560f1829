// Stand-in for IntelliJ IDEA: access to every registered live-template context, written from the plugin's calls (reached by reflection).
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.TemplateContextType;
import standin.ide.services.TemplateServices;

import java.util.ArrayList;
import java.util.List;

public final class TemplateContextTypes {
    private TemplateContextTypes() {
    }

    public static List<TemplateContextType> getAllContextTypes() {
        return new ArrayList<>(TemplateServices.CONTEXT_TYPES);
    }

    public static <T extends TemplateContextType> T getByClass(Class<T> cls) {
        for (TemplateContextType t : TemplateServices.CONTEXT_TYPES) {
            if (cls.isInstance(t)) return cls.cast(t);
        }
        return null;
    }
}
