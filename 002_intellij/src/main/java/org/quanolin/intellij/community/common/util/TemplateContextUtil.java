/*
 * Lists all live template context types through reflection. It first calls
 * TemplateContextTypes.getAllContextTypes and, when that class or method cannot be reached, calls
 * getExtensionList on the extension point held in PlatformWidgetFieldsContext's public static
 * EP_NAME field. When both attempts fail with a caught reflection exception, it returns an empty
 * list.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.codeInsight.template.TemplateContextType;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.quanolin.intellij.community.liveTemplate.PlatformWidgetFieldsContext;
import org.jetbrains.annotations.NotNull;

public class TemplateContextUtil {

	@NotNull
	public static List<TemplateContextType> getAllTemplateContextTypes() {
		try {
			Class<?> clazz = Class.forName("com.intellij.codeInsight.template.impl.TemplateContextTypes");
			Method method = clazz.getMethod("getAllContextTypes");
			// The method is static, so the invoke target is null, and the cast to the list type is
			// unchecked.
			return (List<TemplateContextType>) method.invoke(null);
		} catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException ignored) {
			// fall back to the extension point list when TemplateContextTypes is not available
			try {
				Class<?> clazz = PlatformWidgetFieldsContext.class;
				Field f = clazz.getField("EP_NAME");
				// EP_NAME is a static field, so it is read with a null instance.
				Object extensionPointName = f.get(null);
				Class<?> clazz2 = Class.forName("com.intellij.openapi.extensions.ExtensionPointName");
				Method method = clazz2.getDeclaredMethod("getExtensionList");
				return (List<TemplateContextType>) method.invoke(extensionPointName);
			} catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException |
					 NoSuchFieldException ignored1) {
			}
		}
		// Reached only when both reflective paths threw one of the caught exceptions, and it
		// returns a new mutable empty list.
		return new ArrayList<>();
	}
}
