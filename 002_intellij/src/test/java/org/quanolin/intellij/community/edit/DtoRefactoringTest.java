/*
 * Checks, through Sample.run on a fresh copy of the sample project each time, that a DTO and its
 * underscore-suffixed class stay in step. Renaming a field on either side renames the other, and
 * the widget keys and layout fieldKey values follow. Moving a DTO moves that class with it, and a
 * DTO that has no such class renames alone. Each assertion passes the whole output as its message,
 * so a failure shows what the run printed.
 */
package org.quanolin.intellij.community.edit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quanolin.intellij.community.Sample;

/** A DTO and its DTO_ metamodel stay in sync on rename and move. */
class DtoRefactoringTest {

  private static final String DTO = "src/main/java/org/demo/dto/";

  @Test
  void renamingDtoFieldRenamesMetamodelField() {
    // The "|" in the target marks the caret, here just before the field name email.
    String out = Sample.run("rename", DTO + "ClientDTO.java@private String |email", "mail");
    assertTrue(out.contains("+ \tpublic static final DtoField<ClientDTO, String> mail = new DtoField<>(\"mail\");"), out);
    assertTrue(out.contains("+ \tprivate String mail;"), out);
    // The widget keys and layout keys referring to the field follow
    assertTrue(out.contains("+     {\"label\": \"E-mail\", \"key\": \"mail\", \"type\": \"input\"},"), out);
    assertTrue(out.contains("{\"fieldKey\": \"fullName\", \"span\": 12}, {\"fieldKey\": \"mail\", \"span\": 12}"), out);
    assertTrue(out.contains("changed: src/main/resources/meta/widgets/ClientList.widget.json"), out);
  }

  @Test
  void renamingMetamodelFieldRenamesDtoField() {
    String out = Sample.run("rename", DTO + "ClientDTO_.java@Boolean> |vip", "important");
    assertTrue(out.contains("+ \tprivate Boolean important;"), out);
  }

  @Test
  void movingDtoMovesMetamodelToSamePackage() {
    // The expected text shows the underscore class moved beside the DTO, with its old package line
    // removed.
    String out = Sample.run("move", DTO + "ManagerDTO.java", "org.demo.crm");
    assertTrue(out.contains("moved: " + DTO + "ManagerDTO_.java -> src/main/java/org/demo/crm/ManagerDTO_.java\n"
        + "  1 - package org.demo.dto;\n"), out);
  }

  @Test
  void dtoWithoutMetamodelRenamesAlone() {
    String out = Sample.run("rename", DTO + "ClientShortDTO.java@private String |fullName", "name");
    assertTrue(out.contains("changed: " + DTO + "ClientShortDTO.java"), out);
    // The output must name no "_.java" file and no error.
    assertFalse(out.contains("_.java"), out);
    assertFalse(out.contains("error"), out);
  }
}
