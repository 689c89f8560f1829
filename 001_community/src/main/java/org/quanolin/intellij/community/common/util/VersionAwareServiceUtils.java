/*
 * Finds a doUpdateEntity override in the implementation of a given class or interface and inserts
 * generated statements at the top of its body. The first three parameter names of that method,
 * taken in order as entity, data and bc, are packed into a small DTO. Callers turn that DTO into a
 * statement or into statement text, and the statement goes in right after the opening brace. Class
 * references are then shortened and the whole file is reformatted.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;

import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VersionAwareServiceUtils {

	@Nullable
	public static PsiMethod getDoUpdateEntityMethod(@NotNull PsiClass psiClass) {
		// For an interface this looks up an implementation, for a class the class itself. If
		// neither is found the result is null.
		var bcEnumServiceImplClass = JavaUtil.getAnyImplementationIfInterfaceOrElseClass(psiClass);
		var methodName = "doUpdateEntity";
		return bcEnumServiceImplClass != null
				? JavaUtil.getMethodThatOverridesParentMethod(
				bcEnumServiceImplClass, methodName
		) : null;
	}

	public static void addStartStatementToVersionAwareService(
			@NotNull Project project,
			PsiMethod doUpdateEntityMethod,
			Function<VersionAwareServiceDoUpdateEntityDto, PsiStatement> function
	) {
		// The method must have at least three parameters, and their order fixes which name goes
		// into which DTO field.
		var entityName = doUpdateEntityMethod.getParameterList().getParameter(0).getName();
		var dataName = doUpdateEntityMethod.getParameterList().getParameter(1).getName();
		var bcName = doUpdateEntityMethod.getParameterList().getParameter(2).getName();
		var prms = new VersionAwareServiceDoUpdateEntityDto();
		prms.setBc(bcName);
		prms.setData(dataName);
		prms.setEntity(entityName);
		var statement = function.apply(prms);
		var instance = JavaCodeStyleManager.getInstance(project);
		var lBrace = doUpdateEntityMethod.getBody().getLBrace();
		// Adding the statement after the left brace makes it the first statement of the body,
		// ahead of any existing code.
		var newStatement = doUpdateEntityMethod.getBody().addAfter(statement, lBrace);
		// Shortening the new statement's qualified class names into imports, then reformatting the
		// file, lays out the inserted code.
		instance.shortenClassReferences(newStatement);
		CodeStyleManager.getInstance(project).reformat(doUpdateEntityMethod.getContainingFile());
	}

	public static void addMapDtoToEntityFieldIfChanged(
			@NotNull Project project,
			PsiMethod doUpdateEntityMethod,
			@NotNull List<Function<VersionAwareServiceDoUpdateEntityDto, String>> functions,
			PsiElementFactory entityElementFactory
	) {
		if (functions.isEmpty()) {
			return;
		}
		// Each statement is inserted at the top in turn, so the list order comes out reversed.
		// With functions [A, B], the body starts with B's statement followed by A's.
		functions.forEach(function -> addStartStatementToVersionAwareService(
				project,
				doUpdateEntityMethod,
				(prms) -> {
					var text = function.apply(prms);
					// The statement is parsed with no context element, so the text must be a
					// complete Java statement.
					return entityElementFactory.createStatementFromText(
							text, null
					);
				}
		));
	}
	
	/**
	 * Holds the doUpdateEntity parameter names so callers can refer to those variables in the code
	 * they generate.
	 */
	public static class VersionAwareServiceDoUpdateEntityDto  {

		private String entity;
		private String data;
		private String bc;

		public String getEntity() {
			return entity;
		}

		public void setEntity(String entity) {
			this.entity = entity;
		}

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		public String getBc() {
			return bc;
		}

		public void setBc(String bc) {
			this.bc = bc;
		}
	}

}
