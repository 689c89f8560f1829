/*
 * Drives the built-in server through Sample.run with a REST request and checks the printed
 * transcript: a known screen name answers 200 OK and opens that screen's JSON file, while an
 * unknown name answers 400 Bad Request with a not-found message and opens no file.
 */
package org.quanolin.intellij.community.meta;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quanolin.intellij.community.Sample;

/** The built-in server's /api/OpenScreenFile opens the screen file named by its name tag. */
class OpenScreenFileTest {

    @Test
    void requestOpensTheScreenFile() {
        String out = Sample.run("rest", "/api/OpenScreenFile?name=crm");
        assertTrue(out.contains("GET /api/OpenScreenFile?name=crm -> 200 OK\n"), out);
        assertTrue(out.contains("OPEN_FILE: src/main/resources/meta/screens/crm.screen.json"), out);
    }

    @Test
    void unknownScreenIsAnErrorAnswer() {
        String out = Sample.run("rest", "/api/OpenScreenFile?name=nope");
        assertTrue(out.contains("-> 400 Bad Request\nScreen \"nope\" was not found\n"), out);
        assertTrue(!out.contains("OPEN_FILE"), out);
    }
}
