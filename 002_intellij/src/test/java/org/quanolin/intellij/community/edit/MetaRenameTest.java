/*
 * Checks that renaming or copying a widget, view or screen file keeps its "name" property equal to
 * the file name without its suffix. Renaming that property renames the file, and references in
 * other meta files follow. Renaming a Java action key literal also updates the widget include
 * arrays that name it.
 */
package org.quanolin.intellij.community.edit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quanolin.intellij.community.Sample;

/** A meta file's name and its "name" tag stay in sync; the Simple-language names rename their host text. */
class MetaRenameTest {

  private static final String META = "src/main/resources/meta/";

  @Test
  void renamingWidgetFileRenamesNameTagAndReferences() {
    // Only the file is renamed; the expected diff shows the "name" property changing and the
    // view's widgetName reference following.
    String out = Sample.run("rename", META + "widgets/ClientForm.widget.json", "ClientEditForm.widget.json");
    assertTrue(out.contains("renamed: " + META + "widgets/ClientForm.widget.json -> " + META
        + "widgets/ClientEditForm.widget.json\n  2 -   \"name\": \"ClientForm\",\n  2 +   \"name\": \"ClientEditForm\","), out);
    assertTrue(out.contains("+     {\"widgetName\": \"ClientEditForm\", \"position\": 10, \"gridWidth\": 24}"), out);
  }

  @Test
  void renamingViewNameRenamesFileAndReferences() {
    // Here the caret is inside the name value, so the rename starts from the text and the file
    // name follows it.
    String out = Sample.run("rename", META + "views/clientCard.view.json@\"name\": \"|clientCard\"", "customerCard");
    assertTrue(out.contains("renamed: " + META + "views/clientCard.view.json -> " + META + "views/customerCard.view.json"), out);
    assertTrue(out.contains("+   \"name\": \"customerCard\","), out);
    assertTrue(out.contains("+           {\"viewName\": \"customerCard\"},"), out);
  }

  @Test
  void renamingScreenFileRenamesNameTag() {
    String out = Sample.run("rename", META + "screens/crm.screen.json", "sales.screen.json");
    assertTrue(out.contains("renamed: " + META + "screens/crm.screen.json -> " + META + "screens/sales.screen.json\n"
        + "  2 -   \"name\": \"crm\",\n  2 +   \"name\": \"sales\","), out);
  }

  @Test
  void copiedViewTakesNewName() {
    // A copy made under a new name takes that name both in "name" and inside the url path.
    String out = Sample.run("copy", META + "views/clientCard.view.json", META + "views", "clientCopy.view.json");
    assertTrue(out.contains("  +   \"name\": \"clientCopy\",\n"), out);
    assertTrue(out.contains("  +   \"url\": \"/screen/crm/view/clientCopy\",\n"), out);
  }

  @Test
  void renamingJavaActionKeyRenamesHostLiteralAndWidgetKeys() {
    String out = Sample.run("rename", "src/main/java/org/demo/service/ClientService.java@.action(\"send|Email\"", "mailClient");
    // The host literal changes in the service's builder chain, and the widget's include array
    // changes with it.
    assertTrue(out.contains("+ \t\t\t\t\t\t.action(\"mailClient\", \"Send e-mail\")"), out);
    assertTrue(out.contains("+       \"include\": [\"save\", \"mailClient\", \"reports\"]"), out);
  }
}
