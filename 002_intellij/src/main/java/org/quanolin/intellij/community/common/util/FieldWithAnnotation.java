/*
 * Mutable pair of a field name and its annotation strings. The list starts empty, and the getter
 * and setter share the list itself rather than copying it.
 */
package org.quanolin.intellij.community.common.util;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FieldWithAnnotation {

	@NotNull
	private String field;
	@NotNull
	private List<String> annotations = new ArrayList<>();

	public String getField() {
		return field;
	}

	public void setField(@NotNull final String field) {
		this.field = field;
	}

	public List<String> getAnnotations() {
		return annotations;
	}

	public void setAnnotations(@NotNull final List<String> annotations) {
		this.annotations = annotations;
	}
}
