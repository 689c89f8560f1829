package org.quanolin.intellij.community.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.quanolin.intellij.community.Sample;

/** Widget names in Java → widget files, and widget type families; the clean case is in ResponseServiceInspectionsTest. */
class JavaWidgetNameTest {

    private static final String WRONG = "src/main/java/org/demo/mistake/WrongWidgetReferences.java";

    @Test
    void widgetNamesInJavaLinkToWidgetFiles() {
        String out = Sample.run("references", WRONG);
        // @WidgetName parameter and the 2nd argument of confirmWithCustomWidget; the message and the url get none
        assertTrue(out.contains(WRONG + ":20:32 \"ClientList\" -> src/main/resources/meta/widgets/ClientList.widget.json:2:12 "), out);
        assertTrue(out.contains(WRONG + ":25:62 \"ClientForm\" -> src/main/resources/meta/widgets/ClientForm.widget.json:2:12 "), out);
        assertTrue(out.contains(WRONG + ":15:36 \"ClientLst\" -> unresolved (soft)"), out);
        assertTrue(out.endsWith("3 references\n"), out);
        // a service with an enum constant and a JDK annotation: all its references, a compiled class by its name
        String service = "src/main/java/org/demo/service/ClientService.java";
        out = Sample.run("references", service);
        assertTrue(out.contains(service + ":28:19 \"\" -> java.lang.SuppressWarnings\n"), out);
        assertTrue(out.contains(service + ":80:42 \"ClientFormPopup\" -> src/main/resources/meta/widgets/ClientFormPopup.widget.json:2:12 "), out);
        assertTrue(out.endsWith("6 references\n"), out);
    }

    @Test
    void completionListsWidgetsWithTypeAndTitle() {
        String out = Sample.run("completion", WRONG + ":15:37");
        assertTrue(out.contains("  ClientConfirmFormPopup  : FormPopup(title: Send the e-mail?, bc: client)\n"), out);
        assertTrue(out.contains("  ExchangeRateList  : List(title: Exchange rates, bc: exchangeRate)\n"), out);
        assertTrue(out.contains("autopopup while typing: shown"), out);
    }

    @Test
    void unknownAndWrongTypeWidgetsAreReported() {
        String out = Sample.run("inspections", WRONG);
        assertTrue(problem(out, WRONG + ":15:36", "[JavaWidgetNameReference] Incorrect value. "
                + "Use autocomplete to provide correct one (on \"ClientLst\")\n  fix: Select value with autocompletion"), out);
        // Family from @WidgetName(typeFamily = FORM_POPUP), matched as a suffix of the widget type
        assertTrue(problem(out, WRONG + ":20:32", "[JavaWidgetType] The widget has type 'List', that is not from "
                + "expected type family 'FormPopup'. E.g. type.endsWith(typeFamily) != true (on \"ClientList\")\n  fix: Select correct value"), out);
        // default family ANY (""): only an unknown widget (type null) is reported
        assertTrue(problem(out, WRONG + ":15:36", "[JavaWidgetType] The widget has type 'null', that is not from "
                + "expected type family ''"), out);
        assertTrue(problem(out, WRONG + ":25:62", "[WhenConfirmWithCustomWidgetThenTypeRestricted] The widget has "
                + "type 'Form', that is not from expected type family 'FormPopup'"), out);
    }

    @Test
    void fixClearsTheNameAndOpensCompletion() {
        String out = Sample.run("fix", WRONG + ":15:37", "Select value with autocompletion");
        assertTrue(out.contains("  15 + \t\treturn PostAction.refreshWidget(\"\");\n"), out);
        assertTrue(out.contains("COMPLETION POPUP [ClientConfirmFormPopup, ClientForm, "), out);
        assertEquals(1, out.split("changed: ", -1).length - 1, out);
    }

    /** A problem at pos (path:line:col) whose text, after its level, starts with rest. */
    static boolean problem(String out, String pos, String rest) {
        return Pattern.compile("(?m)^" + Pattern.quote(pos) + ": [A-Z_ ]+ " + Pattern.quote(rest)).matcher(out).find();
    }
}
