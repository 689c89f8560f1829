/*
 * Immutable description of a JSON property located by a dot-separated path, with the expected
 * value type and an optional array item type; the path is split on literal dots, so "a.b.c" yields
 * segments a, b, c and the name "c".
 */
package org.quanolin.intellij.community.common.conf;

import com.intellij.json.psi.JsonValue;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("ConstantConditions")
public record JsonTag<V extends JsonValue>(
        String path,
        Class<V> valueType,
        Class<? extends JsonValue> arrayItemType) {

    @NotNull
    public List<String> getPathAsList() {
        return Arrays.stream(path().split("\\."))
                     .collect(Collectors.toList());
    }

    @NotNull
    public String getName() {
        final var path = getPathAsList();
        return path.get(path.size() - 1);
    }
}
