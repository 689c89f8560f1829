/*
 * Adds an action to a business component's getActions() method and writes the cleaned action name
 * back into the JSON literal. Standard action keys use prebuilt text chosen by builder style.
 * Custom actions first ask the user, in a deferred chooser dialog, to pick an ActionScope field,
 * then build their text from it. Both paths splice the text in just before the method's last
 * .build() call, then replace the method, shorten references and reformat it.
 */
package org.quanolin.intellij.community.wigdet.options.actionGroups.action.generator

import com.intellij.codeInsight.generation.PsiFieldMember
import com.intellij.ide.util.MemberChooser
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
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
            if (StandardActionType.isStandardActionKey(actionNameCleaned)) {
                addStandardAction()
                JavaFacade.showSuccessNotification(prj, "Success!")
            } else {
                addCustomAction()
            }
        } catch (e: Exception) {
            throw PlatformValidationException(
                "Generation not available", null, e,
                prj
            )
        }
    }

    private fun addStandardAction() {
        addActionWithText(standardActionText)
    }

    private fun addCustomAction() {
        val actionScopeFqn = "$pkg.core.service.action.ActionScope"
        val actionScopePsiClass =
            JavaPsiFacade.getInstance(prj).findClass(actionScopeFqn, scp)
                ?: throw PlatformValidationException("cannot determine $actionScopeFqn class ", bcPsiElement, prj)

        val options = actionScopePsiClass.fields.map { field -> PsiFieldMember(field) }

        // The two false flags forbid an empty selection and multi-selection, so the user picks
        // exactly one scope field.
        val actionChooser = MemberChooser(options.toTypedArray(), false, false, prj).also {
            it.title = "ACTION PARAMS"
            it.setCopyJavadocVisible(false)
        }
        ApplicationManager.getApplication().invokeLater {
            JavaFacade.withPrettyException(prj, null) {
                val actionScopeEx = PlatformValidationException(
                    "Generation stopped. Action Scope could not be selected", null, prj
                )
                if (!actionChooser.showAndGet()) {
                    throw actionScopeEx
                }
                // A null selection or null field name leads to the "could not be selected" error,
                // and an empty list makes first() throw.
                val scope = actionChooser.selectedElements?.first()?.element?.name
                if (scope != null) {
                    addActionWithText(getActionText(actionNameCleaned, actionScopeFqn, scope, dtoPsiClz))
                    JavaFacade.showSuccessNotification(prj, "Success!")
                } else {
                    throw actionScopeEx
                }
            }
        }
    }

    private fun addActionWithText(actionText: String) {
        ApplicationManager.getApplication().runWriteAction {
            val newMethod =
                serviceElementFactory.createMethodFromText(addActionWithText(getActionsPsiMethod, actionText), bcEnumServiceClass)
            WriteCommandAction.runWriteCommandAction(prj) {
                // actionLiteral is reassigned because replace returns the new element, which later
                // uses must refer to.
                actionLiteral = actionLiteral.replace(JsonElementGenerator(prj).createStringLiteral(actionNameCleaned)) as JsonStringLiteral
                val replace = getActionsPsiMethod.replace(newMethod)
                instance.shortenClassReferences(replace)
                CodeStyleManager.getInstance(prj).reformat(replace)
            }
        }
    }

    private fun addActionWithText(getActionsMethod: PsiMethod, actionText: String): String {
        val oldMethodText = getActionsMethod.text
        // The last .build() is used so an earlier build() inside the body is not split; for
        // example, "return b.add(x).build();" with ".add(y)" becomes "return
        // b.add(x).add(y).build();".
        val splitIndex = oldMethodText.lastIndexOf(".build()")
        return if (splitIndex > 0) {
            val methodTextBeggining = oldMethodText.substring(0, splitIndex)
            val methodTextEnding = oldMethodText.substring(splitIndex)
            "$methodTextBeggining$actionText$methodTextEnding"
        } else {
            val serviceName = bcEnumServiceClass.qualifiedName
            val bcName = bc
            val enumName = bcPsiElement.containingClass?.qualifiedName
            throw PlatformValidationException(
                "cannot determine .build() call in <a href=\"1\">getActions()</a> method (service = $serviceName, bc = $bcName, enum = $enumName) ",
                getActionsMethod, prj
            )
        }
    }

    private fun getActionText(actionKey: String, actionScopeFqn: String, scope: String, dtoPsiClz: PsiClass): String {
        val scopeFQN = "$actionScopeFqn.$scope"
        val actionText = JavaFacade.toHumanText(actionKey)
        // Only the MASS scope gets a mass invoker, which does not use the action key; every other
        // scope gets a regular invoker keyed by the action name.
        val invokerBlock = if (scope == StandardActionScope.MASS.key) {
            buildMassInvoker(pkg, dtoPsiClz)
        } else {
            buildRegularInvoker(pkg, actionKey, dtoPsiClz)
        }
        return if (FeatureAvailabilityUtil.isLambdaActionBuilderAvailable(prj, module)) {
            getActionBuilderLambdaStyleAction(scopeFQN, actionKey, actionText, invokerBlock)
        } else {
            getActionBuilderOldStyleAction(scopeFQN, actionKey, actionText, invokerBlock)
        }
    }

    private val standardActionText: String
        get() {
            // Lambda style requires both the platform in scope and lambda builder support for the
            // service's file; a name missing from the chosen map fails at !!, and createAction
            // wraps that failure.
            return if (FeatureAvailabilityUtil.isPlatformInScope(bcEnumServiceClass.containingFile)
                && FeatureAvailabilityUtil.isLambdaActionBuilderAvailable(bcEnumServiceClass.containingFile)
            ) {
                standardLambdaStyleAction[actionNameCleaned]!!
            } else {
                standardOldStyleAction[actionNameCleaned]!!
            }
        }
}
