package org.quanolin.intellij.community.generate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.tools.ToolProvider;

import org.quanolin.intellij.community.Sample;

/** The files a run prints as "created:", and a javac check of the Java ones against the sample's classes. */
final class Generated {

    private Generated() {
    }

    /** path → text of each "created: path" block of the output (its lines are printed as "  + line"). */
    static Map<String, String> created(String out) {
        Map<String, String> files = new LinkedHashMap<>();
        String path = null;
        StringBuilder text = new StringBuilder();
        for (String line : (out + "\nend:").split("\n")) {
            if (path != null && line.startsWith("  +")) {
                text.append(line.length() > 4 ? line.substring(4) : "").append('\n');
                continue;
            }
            if (path != null) files.put(path, text.toString());
            path = line.startsWith("created: ") ? line.substring("created: ".length()) : null;
            text.setLength(0);
        }
        return files;
    }

    /**
     * Compiles the Java files with the sample's sources on the source path; returns javac's errors, "" when clean.
     * Not counted: the final fields Lombok's @RequiredArgsConstructor (a plain annotation in the sample) would set.
     */
    static String compile(Map<String, String> files) throws IOException {
        Path dir = Files.createTempDirectory("generated");
        List<String> args = new ArrayList<>(List.of("-proc:none", "-implicit:none", "-d", dir.resolve("classes").toString(),
                "-sourcepath", Sample.DIR.resolve("src/main/java").toString()));
        for (Map.Entry<String, String> f : files.entrySet()) {
            if (!f.getKey().endsWith(".java")) continue;
            Path p = dir.resolve(f.getKey());
            Files.createDirectories(p.getParent());
            Files.writeString(p, f.getValue());
            args.add(p.toString());
        }
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        int rc = ToolProvider.getSystemJavaCompiler().run(null, messages, messages, args.toArray(String[]::new));
        if (rc == 0) return "";
        String errors = messages.toString().lines().filter(l -> l.contains(": error: "))
                .filter(l -> !l.endsWith("not initialized in the default constructor")).reduce("", (a, b) -> a + b + "\n");
        return errors.isEmpty() ? "" : messages.toString();
    }
}
