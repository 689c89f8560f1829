package org.quanolin.intellij.community.java;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quanolin.intellij.community.Sample;

/** Action keys in Java become Simple-language names; the spell checker knows the platform name. */
class PlatformNamesTest {

    private static final String SERVICE = "src/main/java/org/demo/service/ClientService.java";

    @Test
    void actionKeysInJavaAreInjectedAsSimpleNames() {
        String out = Sample.run("injections", SERVICE);
        // action(key, text), addGroup(key, ..), add(key, text); texts, constants and other strings are left alone
        assertTrue(out.contains(SERVICE + ":63:16 Simple \"sendEmail\"\n" + SERVICE + ":82:16 Simple \"reports\"\n"
                + SERVICE + ":83:13 Simple \"printCard\"\n" + SERVICE + ":85:18 Simple \"exportXls\"\n4 injections\n"), out);
        // the standard actions: string arguments of the ActionType constants
        String types = Sample.run("injections", "src/main/java/org/quanolin/core/dto/rowmeta/ActionType.java");
        assertTrue(types.contains(":8:17 Simple \"cancel-create\"\n"), types);
        assertTrue(types.contains("12 injections"), types);
        // the injected name is the element the widget's action keys refer to
        String usages = Sample.run("usages", SERVICE + "@\"sendE|mail\"");
        assertTrue(usages.contains("usages of SimpleProperty \"sendEmail\" at " + SERVICE + ":63:16: 2\n"
                + "  src/main/resources/meta/widgets/ClientForm.widget.json:28:28 "), usages);
    }

    @Test
    void platformNameVariantsAreKnownWords() {
        String out = Sample.run("spell", "quanolin", "Quanolin", "QUANOLIN", "quanolins");
        assertTrue(out.contains("quanolin: known\nQuanolin: known\nQUANOLIN: known\nquanolins: unknown"), out);
    }
}
