/*
 * Adds a new action entry to a service's getActions method, starting from a JSON string literal
 * that holds the action name. createAction picks one of two routes: keys known to
 * StandardActionType get a predefined text, and any other key makes the user pick a field of the
 * project's ActionScope class in a dialog, from which builder-style action code is generated. Both
 * routes end in addActionWithText. It splices the text in before the last build call, then
 * replaces both the method and the JSON literal inside one write command and reformats the result.
 */
package org.quanolin.intellij.community.wigdet.options.actionGroups.action.generator

import com.intellij.codeInsight.generation.PsiFieldMember
import com.intellij.ide.util.MemberChooser
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiMethod
import com.intellij.psi.codeStyle.CodeStyleManager
import org.quanolin.intellij.community.common.util.FeatureAvailabilityUtil
import org.quanolin.intellij.community.common.util.JavaFacade
import org.quanolin.intellij.community.common.util.JsonElementGenerator
import org.quanolin.intellij.community.exception.PlatformValidationException
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.buildMassInvoker
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.buildRegularInvoker
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getActionBuilderLambdaStyleAction
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getActionBuilderOldStyleAction
import org.quanolin.intellij.community.wigdet.options.actionGroups.action.StandardActionScope
import org.quanolin.intellij.community.wigdet.options.actionGroups.action.StandardActionType

class AddCustomOrStandardActionGenerator(prj: Project, tagValue: JsonStringLiteral) : ActionGeneratorBase(prj, tagValue) {

	fun createAction() {
		try {
			// Standard keys show their success notification right away. Custom keys finish later
			// on the UI queue, so errors thrown there happen after this method returns and this
			// catch never sees them.
			if (StandardActionType.isStandardActionKey(actionNameCleaned)) {
				addStandardAction()
				JavaFacade.showSuccessNotification(prj, "Success!")
			} else {
				addCustomAction()
			}
		} catch (e: Exception) {
			throw PlatformValidationException("Generation not available", cause = e, project = prj)
		}
	}

	private fun addStandardAction() {
		addActionWithText(standardActionText)
	}

	private fun addCustomAction() {
		// The scope class is looked up by a fixed path under the service package, for example
		// pkg.core.service.action.ActionScope.
		val actionScopeFqn = "$pkg.core.service.action.$ACTION_SCOPE_CLASS"
		val pc = JavaPsiFacade.getInstance(prj).findClass(actionScopeFqn, scp)
		if (pc == null) {
			throw PlatformValidationException(
				"cannot determine $actionScopeFqn class ",
				element = bcPsiElement as NavigatablePsiElement,
				project = prj
			)
		}
		val actionScopePsiClass = pc
		val options = actionScopePsiClass.fields.map { PsiFieldMember(it) }.toTypedArray()
		// The two false flags forbid an empty selection and a multiple selection, so a confirmed
		// dialog yields exactly one scope field.
		val actionChooser = MemberChooser(options, false, false, prj).apply {
			title = "ACTION PARAMS"
			setCopyJavadocVisible(false)
		}
		// The dialog and the write are deferred to the application's event queue. Cancelling the
		// dialog, or getting no field name back, stops generation with the same exception.
		ApplicationManager.getApplication().invokeLater {
			JavaFacade.withPrettyException(prj) {
				val actionScopeEx = PlatformValidationException(
					"Generation stopped. Action Scope could not be selected",
					project = prj
				)
				if (!actionChooser.showAndGet()) {
					throw actionScopeEx
				}
				val member = actionChooser.selectedElements?.first() ?: throw actionScopeEx
				val field = member.element ?: throw actionScopeEx
				val scope = field.name ?: throw actionScopeEx
				// The chosen field's name becomes the scope. It is joined to the scope class name
				// in getActionText to form the constant reference.
				addActionWithText(getActionText(actionNameCleaned, actionScopeFqn, scope, dtoPsiClz))
				JavaFacade.showSuccessNotification(prj, "Success!")
			}
		}
	}

	private fun addActionWithText(actionText: String) {
		ApplicationManager.getApplication().runWriteAction {
			val newMethod = serviceElementFactory.createMethodFromText(
				addActionWithText(getActionsPsiMethod, actionText),
				bcEnumServiceClass
			)
			WriteCommandAction.runWriteCommandAction(prj) {
				// PSI replace returns the element now in the tree, so the field is reassigned to
				// keep pointing at a valid literal.
				actionLiteral = actionLiteral.replace(JsonElementGenerator(prj).createStringLiteral(actionNameCleaned)) as JsonStringLiteral
				val replace = getActionsPsiMethod.replace(newMethod)
				// Post-processing runs on the element returned by replace, because newMethod
				// itself is not the one placed in the file.
				instance.shortenClassReferences(replace)
				CodeStyleManager.getInstance(prj).reformat(replace)
			}
		}
	}

	// Inserts the action text right before the last ".build()" call of the method
	private fun addActionWithText(getActionsMethod: PsiMethod, actionText: String): String {
		val oldMethodText = getActionsMethod.text
		// Example: for the text "return b.build();" the index is 8, so the result is "return b" +
		// actionText + ".build();". A missing call gives -1, which falls through to the exception.
		val splitIndex = oldMethodText.lastIndexOf(METHOD_OF_ENDING)
		if (splitIndex > 0) {
			val s = oldMethodText.substring(0, splitIndex)
			val s1 = oldMethodText.substring(splitIndex)
			return s + actionText + s1
		}
		throw PlatformValidationException( "cannot determine $METHOD_OF_ENDING call in <a href=\"1\">getActions()</a> method " +
				"(service = ${bcEnumServiceClass.qualifiedName}, bc = $bc, enum = ${bcPsiElement.containingClass?.qualifiedName}) ",
			project = prj, element = getActionsMethod as NavigatablePsiElement)
	}

	private fun getActionText(actionKey: String, actionScopeFqn: String, scope: String, dtoPsiClz: PsiClass?): String {
		val scopeFQN = "$actionScopeFqn.$scope"
		val actionText = JavaFacade.toHumanText(actionKey)
		// Only the MASS scope gets the mass invoker. Every other scope gets a regular invoker tied
		// to the action key.
		val invokerBlock = if (scope == StandardActionScope.MASS.key) {
			buildMassInvoker(pkg, dtoPsiClz)
		} else {
			buildRegularInvoker(pkg, actionKey, dtoPsiClz)
		}
		// The lambda or old builder style depends on what the project's module supports.
		return if (FeatureAvailabilityUtil.isLambdaActionBuilderAvailable(prj, module)) {
			getActionBuilderLambdaStyleAction(scopeFQN, actionKey, actionText, invokerBlock)
		} else {
			getActionBuilderOldStyleAction(scopeFQN, actionKey, actionText, invokerBlock)
		}
	}

	private val standardActionText: String
		get() = if (FeatureAvailabilityUtil.isPlatformInScope(bcEnumServiceClass.containingFile)
			&& FeatureAvailabilityUtil.isLambdaActionBuilderAvailable(bcEnumServiceClass.containingFile)) {
			// Both maps are keyed by the cleaned action name. createAction only reaches this
			// getter after isStandardActionKey has accepted that key.
			standardLambdaStyleAction[actionNameCleaned]!!
		} else {
			standardOldStyleAction[actionNameCleaned]!!
		}
}
