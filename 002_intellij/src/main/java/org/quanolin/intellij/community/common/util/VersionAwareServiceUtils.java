/*
 * Finds the doUpdateEntity method of a service and inserts generated statements at the start of
 * its body. The names of the method's first three parameters go into a small holder that a
 * caller-supplied function turns into a statement. That statement is placed right after the
 * opening brace, its class references are shortened and the file is reformatted. Each insert lands
 * directly after the brace, so statements from later callbacks end up above those from earlier
 * ones.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;

import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VersionAwareServiceUtils {

	public static @Nullable PsiMethod getDoUpdateEntityMethod(@NotNull PsiClass psiClass, @NotNull Module module) {
		PsiClass bcEnumServiceImplClass = JavaUtil.getAnyImplementationIfInterfaceOrElseClass(psiClass, module);
		PsiMethod defaultBcgMethod = bcEnumServiceImplClass == null ? null : JavaUtil.getMethodThatOverridesParentMethod(
			bcEnumServiceImplClass,
			"doUpdateEntity"
		);
		return defaultBcgMethod;
	}

	public static void addStartStatementToVersionAwareService(
		@NotNull Project project,
		PsiMethod method,
		Function<VersionAwareServiceDoUpdateEntityDto, PsiStatement> func
	) {
		// The method needs at least three parameters, read in the order entity, data, business
		// component.
		String EntityName = method.getParameterList().getParameter(0).getName();
		String DataName = method.getParameterList().getParameter(1).getName();
		String BusinessComponentName = method.getParameterList().getParameter(2).getName();
		VersionAwareServiceDoUpdateEntityDto prms = new VersionAwareServiceDoUpdateEntityDto();
		prms.setBc(BusinessComponentName);
		prms.setData(DataName);
		prms.setEntity(EntityName);
		PsiStatement compareWidgetFieldsStatement = func.apply(prms);

		JavaCodeStyleManager codeStyleManager = JavaCodeStyleManager.getInstance(project);
		PsiJavaToken lBrace = method.getBody().getLBrace();
		// addAfter returns the copy actually placed in the tree, so shortening must act on
		// newStatement and not on the statement the callback built.
		PsiElement newStatement = method.getBody().addAfter(compareWidgetFieldsStatement, lBrace);
		codeStyleManager.shortenClassReferences(newStatement);
		// The whole containing file is reformatted, not only the new statement, and this runs once
		// per inserted statement.
		CodeStyleManager.getInstance(project).reformat(method.getContainingFile());
	}

	public static void addMapDtoToEntityFieldIfChanged(
		@NotNull Project project,
		PsiMethod method,
		@NotNull List<Function<VersionAwareServiceDoUpdateEntityDto, String>> callbacks,
		PsiElementFactory entityElementFactory
	) {
		// An empty callback list leaves the method untouched.
		if (!callbacks.isEmpty()) {
			callbacks.forEach(f -> addStartStatementToVersionAwareService(
				project,
				method,
				prms -> {
					String statement = f.apply(prms);
					// The text is parsed with no context element, and shortenClassReferences after
					// insertion is what turns its qualified names into imports.
					return entityElementFactory.createStatementFromText(statement, null);
				}
			));
		}
	}

	/**
	 * Holds the entity, data and business component parameter names of doUpdateEntity, so that
	 * statement builders can refer to them.
	 */
	public static class VersionAwareServiceDoUpdateEntityDto {
		private String Entity;
		private String Data;
		private String Bc;

		public String getEntity() {
			return Entity;
		}

		public void setEntity(String entity) {
			Entity = entity;
		}

		public String getData() {
			return Data;
		}

		public void setData(String data) {
			Data = data;
		}

		public String getBc() {
			return Bc;
		}

		public void setBc(String bc) {
			Bc = bc;
		}
	}
}
