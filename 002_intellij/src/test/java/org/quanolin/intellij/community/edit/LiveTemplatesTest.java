/*
 * Runs the "templates", "expand", "markers" and "marker" commands on the sample's widget, view and
 * screen files. It checks which Platform live-template contexts are active at a caret, what an
 * expanded template inserts, and what the gutter plus offers and adds. The "|" in each target
 * marks the caret.
 */
package org.quanolin.intellij.community.edit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quanolin.intellij.community.Sample;

/** The bundled live templates in meta arrays, their macros, and the gutter "+" on widget fields. */
class LiveTemplatesTest {

  private static final String META = "src/main/resources/meta/";

  @Test
  void eachMetaArrayOffersItsTemplates() {
    // Each meta array has its own context: a widget's fields, an action list, a view's widgets and
    // a screen's menu. The expected text pairs the context name with one template abbreviation and
    // its description.
    assertTrue(Sample.run("templates", META + "widgets/ClientForm.widget.json@\"fields\": [|")
        .contains("PlatformWidgetFieldsContext\n  input - input field [Platform]"));
    assertTrue(Sample.run("templates", META + "widgets/ClientForm.widget.json@\"save\",| ")
        .contains("PlatformWidgetActionContext\n  action - action key [Platform]"));
    assertTrue(Sample.run("templates", META + "views/clientCard.view.json@\"widgets\": [|")
        .contains("PlatformViewWidgetsContext\n  widget - view widget [Platform]"));
    assertTrue(Sample.run("templates", META + "screens/crm.screen.json@\"menu\": [|")
        .contains("PlatformScreenViewsContext\n  view - screen view [Platform]"));
  }

  @Test
  void outsideTheArraysNoPlatformTemplate() {
    // Inside a plain string value only the JSON context is reported, and no template tagged
    // [Platform] may appear.
    String out = Sample.run("templates", META + "widgets/ClientForm.widget.json@\"bc\": \"cli|ent\"");
    assertTrue(out.startsWith("contexts at " + META + "widgets/ClientForm.widget.json:5:13: JSON\n"), out);
    assertFalse(out.contains("[Platform]"), out);
  }

  @Test
  void widgetBetweenTwoGetsMiddlePositionAndComma() {
    // The expected line is the preceding widget entry followed, on the same output line, by the
    // new entry and the comma that separates it from the next widget.
    String out = Sample.run("expand", META + "views/clientCard.view.json@\"gridWidth\": 24},|", "widget");
    // widgetPositionTagMacro: between positions 0 and 10; platformJsonAddComma: a comma before the next widget
    assertTrue(out.contains("+     {\"widgetName\": \"SecondLevelMenu\", \"position\": 0, \"gridWidth\": 24},"
        + "{\"widgetName\": \"\", \"position\": 5},\n"), out);
  }

  @Test
  void fieldOfListWidgetIsTitled() {
    // fieldLabelTagDependingOnWidgetType(): "title" in a List widget ("label" in a Form, see the gutter test)
    String out = Sample.run("expand", META + "widgets/ClientList.widget.json@\"fields\": [|", "input");
    assertTrue(out.contains("+   \"fields\": [{\"title\": \"\", \"key\": \"\", \"type\": \"input\"},\n"), out);
  }

  @Test
  void gutterPlusOffersFieldTemplatesAndRunsOne() {
    String markers = Sample.run("markers", META + "widgets/ClientForm.widget.json");
    // The popup lists the field templates by description, with a matching field-type icon for
    // each.
    assertTrue(markers.contains("icon=icons/common/plus.svg tooltip='add widget field' align=LEFT popup=[input field, "), markers);
    assertTrue(markers.contains("popupIcons=[icons/field/input.svg, icons/field/dictionary.svg, "), markers);
    // Picks the "money field" entry of the gutter marker at the given position of the form. The
    // inserted field uses "label", as a Form widget does.
    String out = Sample.run("marker", META + "widgets/ClientForm.widget.json:6", "money field");
    assertTrue(out.contains("+     {\"label\": \"\", \"key\": \"\", \"type\": \"money\"},\n"), out);
  }
}
