/*
 * Builds JSON array PSI nodes by writing the array text, parsing it as a dummy JSON file through
 * the platform generator this class extends, and returning the file's first child cast to
 * JsonArray.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.json.psi.JsonArray;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class JsonElementGenerator extends com.intellij.json.psi.JsonElementGenerator {

	public JsonElementGenerator(@NotNull Project project) {
		super(project);
	}

	public @NotNull JsonArray createArrayOfProperties(Map<String, String> properties) {
		final String arrayContent = properties.entrySet()
				.stream()
				.map(entry -> "{\"" + entry.getKey() + "\": " + entry.getValue() + "}")
				.collect(Collectors.joining(", "));

		final var file = createDummyFile("[" + arrayContent + "]");

		final JsonArray firstChild = (JsonArray) file.getFirstChild();
		return firstChild;
	}

	public @NotNull JsonArray createArrayOfObjects(List<String> objects) {
		// Each string must already be valid JSON, because the strings are joined as they are.
		final String arrayContent = String.join(", ", objects);

		final var file = createDummyFile("[" + arrayContent + "]");

		final JsonArray firstChild = (JsonArray) file.getFirstChild();
		return firstChild;
	}

}
