package org.quanolin.intellij.community.language;

import com.intellij.lang.Language;

/**
 * The language injected into the name of widget, view, screen and SQL BC files and into Java
 * action keys. The id "Simple" is the one the file type and the parser definition are registered
 * under.
 */
public class SimpleLanguage extends Language {

    public static final SimpleLanguage INSTANCE = new SimpleLanguage();

    private SimpleLanguage() {
        super("Simple");
    }

}
