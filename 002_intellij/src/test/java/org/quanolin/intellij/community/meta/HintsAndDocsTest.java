/*
 * Runs Sample in hints, completion and doc modes on meta JSON and checks the printed inlay hints,
 * the time-format variants and a field type's documentation. Each hint line is a file position
 * followed by the hint text. The trailing comments note which key produces each hint, and a screen
 * without a name tag must yield no hints at all.
 */
package org.quanolin.intellij.community.meta;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quanolin.intellij.community.Sample;

/** Inlay hints in meta JSON and quick documentation of a widget field type. */
class HintsAndDocsTest {

    /**
     * Root of the meta resources; every path in this class is built from it.
     */
    private static final String META = "src/main/resources/meta/";

    @Test
    void hintsShowFieldTypesActionTextsWidgetsViewsAndTimeExamples() {
        String form = META + "widgets/ClientForm.widget.json";
        String out = Sample.run("hints", form);
        assertTrue(out.contains(form + ":9:51 BigDecimal\n"), out);            // field key → Java type
        assertTrue(out.contains(form + ":24:77 checkbox  VIP\n"), out);        // layout key → field type and title
        assertTrue(out.contains(form + ":28:38 Send e-mail\n"), out);          // action key → action text
        String rates = META + "widgets/ExchangeRateList.widget.json";
        out = Sample.run("hints", rates);
        // The example renders the format with a fixed sample time, so HH:mm shows 14:05.
        assertTrue(out.contains(rates + ":10:75 14:05\n"), out);               // time format "HH:mm" → example
        String view = META + "views/clientCard.view.json";
        out = Sample.run("hints", view);
        assertTrue(out.contains(view + ":8:32 type:  \"Form\", title : \"Client\", bc:  \"client\"\n"), out);
        String screen = META + "screens/crm.screen.json";
        out = Sample.run("hints", screen);
        // A menu item's hint joins the view's title, its menu level and the widget used for the
        // tabs.
        assertTrue(out.contains(screen + ":12:36  title : \"Client\", level : \"3\" -> tabs widget: \"ThirdLevelMenu\"\n"), out);
        String noName = META + "screens/noName.screen.json";                   // a screen with no name tag
        out = Sample.run("hints", noName);
        assertTrue(out.contains("0 hints"), out);
    }

    @Test
    void timeFormatOffersTheFormatsWithTheirExamples() {
        String out = Sample.run("completion", META + "widgets/ExchangeRateList.widget.json@\"HH|:mm\"");
        // Nine formats are offered, each labelled with the same sample time rendered in that
        // format.
        assertTrue(out.contains(": 9 variants\n  HH:mm:ss  : 14:05:09\n  HH:mm  : 14:05\n"), out);
        assertTrue(out.contains("  hh:mm A  : 02:05 PM\n"), out);
    }

    @Test
    void quickDocumentationOfAFieldType() {
        String out = Sample.run("doc", META + "widgets/ClientForm.widget.json@\"ty|pe\": \"money\"");
        // The doc text carries the field type and a link into the platform documentation for that
        // input.
        assertTrue(out.contains("field type money <a href=\"http://localhost:8000/widget/fields/field/input/input/\">Platform doc</a>"), out);
        assertTrue(out.contains("go field type documentation"), out);
    }
}
