// Stand-in for IntelliJ IDEA: line diff used by the core's DocumentEventImpl (missing from the core jar); one change region after trimming the common head and tail.
package com.intellij.util.diff;

import java.util.ArrayList;
import java.util.List;

public final class Diff {
    private Diff() {
    }

    /** One edit: {@code deleted} lines at old line {@code line0} become {@code inserted} lines at new line {@code line1}; {@code link} is the next edit. */
    public static class Change {
        public final int line0;
        public final int line1;
        public final int deleted;
        public final int inserted;
        public Change link;

        public Change(int line0, int line1, int deleted, int inserted, Change link) {
            this.line0 = line0;
            this.line1 = line1;
            this.deleted = deleted;
            this.inserted = inserted;
            this.link = link;
        }

        @Override
        public String toString() {
            return "change[inserted=" + inserted + ", deleted=" + deleted + ", line0=" + line0 + ", line1=" + line1 + "]";
        }
    }

    public static String[] splitLines(CharSequence s) {
        List<String> lines = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                lines.add(s.subSequence(start, i).toString());
                start = i + 1;
            }
        }
        lines.add(s.subSequence(start, s.length()).toString());
        return lines.toArray(new String[0]);
    }

    /** Null when equal; otherwise a single change covering everything between the common head and tail. */
    public static Change buildChanges(Object[] objects1, Object[] objects2) throws FilesTooBigForDiffException {
        int head = 0;
        int min = Math.min(objects1.length, objects2.length);
        while (head < min && objects1[head].equals(objects2[head])) head++;
        if (head == objects1.length && head == objects2.length) return null;
        int tail = 0;
        while (tail < min - head && objects1[objects1.length - 1 - tail].equals(objects2[objects2.length - 1 - tail])) tail++;
        return new Change(head, head, objects1.length - head - tail, objects2.length - head - tail, null);
    }

    /** The new line of old line {@code line}, or -1 when that line was changed. */
    public static int translateLine(Change change, int line) {
        int shift = 0;
        for (Change c = change; c != null; c = c.link) {
            if (line < c.line0) break;
            if (line < c.line0 + c.deleted) return -1;
            shift += c.inserted - c.deleted;
        }
        return line + shift;
    }
}
