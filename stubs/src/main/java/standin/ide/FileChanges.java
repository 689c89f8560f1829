// Stand-in for IntelliJ IDEA: what a command changed on disk in the project folder (changed, created, deleted and
// renamed files), printed as the user would review it.
package standin.ide;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

public final class FileChanges {
    private final Path folder;
    private final Map<String, String> before;

    private FileChanges(Path folder) {
        this.folder = folder;
        this.before = read(folder);
    }

    /** Remembers every file of the folder as it is now. */
    public static FileChanges snapshot(Path folder) {
        return new FileChanges(folder);
    }

    /** The changes since the snapshot; empty when nothing changed. */
    public String describe() {
        Map<String, String> after = read(folder);
        List<String> deleted = new ArrayList<>();
        List<String> created = new ArrayList<>();
        for (String p : before.keySet()) if (!after.containsKey(p)) deleted.add(p);
        for (String p : after.keySet()) if (!before.containsKey(p)) created.add(p);
        StringBuilder out = new StringBuilder();
        // a deleted file whose text (or folder) reappears in a created one was renamed or moved
        for (String d : new ArrayList<>(deleted)) {
            String match = null;
            for (String c : created) if (after.get(c).equals(before.get(d))) { match = c; break; }
            if (match == null) {
                for (String c : created) if (parent(c).equals(parent(d)) && extension(c).equals(extension(d))) { match = c; break; }
            }
            if (match == null) {
                for (String c : created) if (name(c).equals(name(d))) { match = c; break; }
            }
            if (match == null) continue;
            deleted.remove(d);
            created.remove(match);
            out.append(parent(d).equals(parent(match)) ? "renamed: " : "moved: ").append(d).append(" -> ").append(match).append('\n');
            diff(before.get(d), after.get(match), out);
        }
        for (Map.Entry<String, String> e : after.entrySet()) {
            String old = before.get(e.getKey());
            if (old != null && !old.equals(e.getValue())) {
                out.append("changed: ").append(e.getKey()).append('\n');
                diff(old, e.getValue(), out);
            }
        }
        for (String c : created) {
            out.append("created: ").append(c).append('\n');
            for (String line : lines(after.get(c))) out.append("  + ").append(line).append('\n');
        }
        for (String d : deleted) out.append("deleted: ").append(d).append('\n');
        return out.toString();
    }

    /** One hunk: the lines between the common start and the common end, with their line numbers. */
    static void diff(String a, String b, StringBuilder out) {
        List<String> x = lines(a);
        List<String> y = lines(b);
        int start = 0;
        while (start < x.size() && start < y.size() && x.get(start).equals(y.get(start))) start++;
        int endX = x.size();
        int endY = y.size();
        while (endX > start && endY > start && x.get(endX - 1).equals(y.get(endY - 1))) {
            endX--;
            endY--;
        }
        for (int i = start; i < endX; i++) out.append("  ").append(i + 1).append(" - ").append(x.get(i)).append('\n');
        for (int i = start; i < endY; i++) out.append("  ").append(i + 1).append(" + ").append(y.get(i)).append('\n');
    }

    private static List<String> lines(String text) {
        List<String> out = new ArrayList<>(List.of(text.split("\n", -1)));
        if (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) out.remove(out.size() - 1);
        return out;
    }

    private static String parent(String p) {
        int i = p.lastIndexOf('/');
        return i < 0 ? "" : p.substring(0, i);
    }

    private static String name(String p) {
        return p.substring(p.lastIndexOf('/') + 1);
    }

    private static String extension(String p) {
        String name = p.substring(p.lastIndexOf('/') + 1);
        int i = name.indexOf('.');
        return i < 0 ? "" : name.substring(i);
    }

    private static Map<String, String> read(Path folder) {
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(folder)) {
            walk.filter(Files::isRegularFile).forEach(f -> {
                Path rel = folder.relativize(f);
                for (Path part : rel) {
                    if (StandInProject.isSkippedDir(part.toString())) return;
                }
                try {
                    files.put(rel.toString().replace('\\', '/'), new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return files;
    }
}
