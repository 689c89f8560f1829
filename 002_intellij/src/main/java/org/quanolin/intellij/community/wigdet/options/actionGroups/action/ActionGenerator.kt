/*
 * Adds a new action entry to a Java service's getActions() method, starting from a JSON string
 * literal that holds the action key. Construction resolves and checks every target up front:
 * module, root package, enclosing JSON property, a Java identifier made from the key, the nearest
 * bc literal, its enum constant, the service class and its getActions method. createAction then
 * looks up the ActionScope class, shows a chooser of its fields later on the event queue, and,
 * once a field is picked, splices builder code before the last ".build()" of getActions. It then
 * replaces that method in a write command, shortens class references and reformats it.
 */
package org.quanolin.intellij.community.wigdet.options.actionGroups.action

import com.intellij.codeInsight.generation.PsiFieldMember
import com.intellij.ide.util.MemberChooser
import com.intellij.json.psi.JsonProperty
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementFactory
import com.intellij.psi.PsiEnumConstant
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiType
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import com.intellij.psi.search.GlobalSearchScope
import org.quanolin.intellij.community.common.Cache
import org.quanolin.intellij.community.common.util.BcUtil
import org.quanolin.intellij.community.common.util.EnumBcUtil
import org.quanolin.intellij.community.common.util.FeatureAvailabilityUtil
import org.quanolin.intellij.community.common.util.JavaFacade
import org.quanolin.intellij.community.common.util.JsonFacade
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.exception.PlatformValidationException
import org.quanolin.intellij.community.wigdet.fields.field.generator.getActionBuilderLambdaStyleAction
import org.quanolin.intellij.community.wigdet.fields.field.generator.getActionBuilderOldStyleAction
import java.util.Arrays
import java.util.Optional

private const val ACTION_SCOPE_CLASS = "ActionScope"
private const val METHOD_OF_ENDING = ".build()"
private const val METHOD_NAME_FOR_CHANGE = "getActions"

class ActionGenerator(
    var prj: Project,
    tagValue: JsonStringLiteral,
) {
    /**
     * These fields are set only in initAndValidate, which runs from init. A failed check throws
     * out of the constructor, so no instance ever exists with one of them unset.
     */
    private lateinit var module: Module
    private lateinit var instance: JavaCodeStyleManager
    private lateinit var serviceElementFactory: PsiElementFactory
    private lateinit var getActionsPsiMethod: PsiMethod
    private lateinit var scp: GlobalSearchScope
    private lateinit var pkg: String
    private lateinit var keyProp: JsonProperty
    private lateinit var actionName: String
    private lateinit var bcJsonStringLiteral: JsonStringLiteral
    private lateinit var bc: String
    private lateinit var bcPsiElement: PsiEnumConstant
    private lateinit var bcEnumServiceClass: PsiClass

    init {
        initAndValidate(prj, tagValue)
    }

    private fun initAndValidate(
        prj: Project,
        keyValue: JsonStringLiteral,
    ) {
        // Each check throws PlatformValidationException with the PSI element the problem belongs
        // to, so the message is tied to the key, the property, the bc literal or the service
        // class.
        module = ModuleUtil.findModuleForPsiElement(keyValue)
            ?: throw PlatformValidationException("cannot determine project module for <a href=\"1\">key</a>", keyValue, prj)
        pkg = Cache.getPlatformRootPackageWithoutDot(prj, module)
        keyProp = JsonFacade.getParentOfType(keyValue, JsonProperty::class.java)
            ?: throw PlatformValidationException("<a href=\"1\">key</a> must belong to a valid json property", keyValue, prj)
        // The blank check runs on the converted identifier, not on the raw JSON text. An empty key
        // therefore fails here before any bc lookup is done.
        actionName = JavaFacade.convertToJavaIdentifier(JsonFacade.getValue(keyValue))
        if (actionName.trim().isBlank()) {
            throw PlatformValidationException(
                "<a href=\"1\">key</a> must not be empty, but was key = \"" + actionName,
                keyValue,
                prj,
            )
        }
        // This error is anchored at the whole key property rather than the string literal, because
        // no bc literal was found to point at.
        bcJsonStringLiteral = BcUtil.getNearestBc(keyValue)
            ?: throw PlatformValidationException(
                "cannot determine bc tag or value for <a href=\"1\">key</a> in current widget",
                keyProp,
                prj,
            )
        bc = JsonFacade.getValue(bcJsonStringLiteral)
        if (bc.trim().isBlank()) {
            throw PlatformValidationException("widget <a href=\"1\">bc</a> must not be empty, but was bc = \"$bc", bcJsonStringLiteral, prj)
        }
        // Only the first element of the returned pair (the enum constant) is used. A null first
        // element means the bc value has no matching enum constant.
        bcPsiElement = EnumBcUtil.getLinkAndAutocompletionByBc(bc, prj, module).first
            ?: throw PlatformValidationException("cannot determine enum where <a href=\"1\">bc</a> = $bc is defined", bcJsonStringLiteral, prj)
        bcEnumServiceClass = EnumBcUtil.getBcServiceClass(bcPsiElement, prj, module)
            ?: throw PlatformValidationException(
                "cannot determine Service class for <a href=\"1\">bc</a> = $bc in enum = ${bcPsiElement.containingClass?.qualifiedName}",
                bcPsiElement,
                prj,
            )
        // This scope covers the module, its parents and children, and libraries. generateCode uses
        // it to find ActionScope.
        scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
        instance = JavaCodeStyleManager.getInstance(bcEnumServiceClass.project)
        serviceElementFactory = JavaPsiFacade.getElementFactory(prj)
        // Optional.of wraps the methods array and flatMap streams its elements. If several methods
        // are named getActions, the first in declaration order wins; if none is, the constructor
        // throws.
        getActionsPsiMethod = Optional.of(bcEnumServiceClass.methods)
            .stream().flatMap { v -> Arrays.stream(v) }
            .filter { p ->
                "getActions" == p.name
            }
            .findFirst()
            .orElseThrow {
                PlatformValidationException(
                    "cannot determine getActions() method in <a href=\"1\">" +
                        bcEnumServiceClass.name + "</a> (bc = " + bc +
                        ", enum = " + bcPsiElement.containingClass?.qualifiedName + ")",
                    bcEnumServiceClass,
                    prj,
                )
            }
    }

    fun createAction() {
        // Only errors raised synchronously in generateCode are wrapped here, keeping the original
        // as the cause. The chooser runs later through invokeLater, so failures inside it do not
        // reach this catch.
        try {
            generateCode()
        } catch (e: Exception) {
            throw PlatformValidationException("Generation not available", null, e, prj)
        }
    }

    private fun generateCode() {
        // The fully qualified name is built from the root package. For example, pkg "com.acme"
        // gives "com.acme.core.service.action.ActionScope".
        val actionScopeFqn = "$pkg.core.service.action.ActionScope"
        val actionScopePsiClass: PsiClass = JavaPsiFacade.getInstance(prj).findClass(actionScopeFqn, scp) ?: throw PlatformValidationException(
            "cannot determine $actionScopeFqn class ",
            bcPsiElement,
            prj,
        )
        // Every field of ActionScope is offered. The two false arguments make the chooser
        // single-select and forbid an empty selection.
        val actionChooser: MemberChooser<PsiFieldMember> =
            MemberChooser(
                actionScopePsiClass.fields.map(::PsiFieldMember).toTypedArray(),
                false,
                false,
                prj,
            )
        actionChooser.title = "ACTION PARAMS"
        actionChooser.setCopyJavadocVisible(false)
        // The dialog is deferred to a later event-queue pass. Exceptions thrown inside the lambda
        // are handed to JavaFacade.withPrettyException instead of propagating to the caller.
        ApplicationManager.getApplication().invokeLater {
            JavaFacade.withPrettyException(
                prj,
                null,
                {
                    // The same exception covers both a cancelled dialog and a missing selection.
                    val actionScopeEx = PlatformValidationException("Generation stopped. Action Scope could not be selected", null, prj)
                    if (!actionChooser.showAndGet()) {
                        throw actionScopeEx
                    }
                    // The chosen field's name is appended to the ActionScope name. For example,
                    // field SAVE gives "com.acme.core.service.action.ActionScope.SAVE".
                    val scope =
                        actionChooser.selectedElements
                            ?.first()
                            ?.element
                            ?.name ?: throw actionScopeEx
                    addActinWithScope("$actionScopeFqn.$scope")
                    JavaFacade.showSuccessNotification(prj, "Success!")
                },
            )
        }
    }

    private fun addActinWithScope(actionScopeFQN: String) {
        ApplicationManager.getApplication().runWriteAction {
            // The last generic argument of getActions' return type is taken as the DTO type. Its
            // short presentable name is what goes into the generated builder text.
            val dtoType: Optional<PsiType> = JavaFacade.getTypeFromGenericLast(getActionsPsiMethod.returnType)
            val actionText: String = getActionText(actionName, actionScopeFQN, dtoType.get().presentableText)
            // The whole method is rebuilt from text, with the new action inserted, and parsed in
            // the context of the service class.
            val newMethod: PsiMethod =
                serviceElementFactory.createMethodFromText(
                    addAction(getActionsPsiMethod, actionText),
                    bcEnumServiceClass,
                )
            WriteCommandAction.runWriteCommandAction(
                prj,
            ) {
                // replace returns the element now in the tree. Reference shortening and
                // reformatting act on that element, not on the detached newMethod.
                val method: PsiElement = getActionsPsiMethod.replace(newMethod)
                instance.shortenClassReferences(method)
                CodeStyleManager.getInstance(prj).reformat(method)
            }
        }
    }

    private fun addAction(
        getActionsMethod: PsiMethod,
        actionText: String,
    ): String {
        val oldMethodText = getActionsMethod.text
        // The last occurrence is used, so the action goes right before the final build call. For
        // example, "return b.add(x).build();}" becomes "return b.add(x)" + actionText +
        // ".build();}".
        val index: Int = oldMethodText.lastIndexOf(".build()")
        // A result of -1 means no ".build()" was found. A result of 0 cannot occur for real method
        // text, since the text would have to begin with the call.
        if (index > 0) {
            val start: String = oldMethodText.substring(0, index)
            val end: String = oldMethodText.substring(index)
            return start + actionText + end
        } else {
            throw PlatformValidationException(
                "cannot determine .build() call in <a href=\"1\">getActions()</a> method (service = " +
                    bcEnumServiceClass.qualifiedName + ", bc = " + bc + ", enum = " +
                    bcPsiElement.containingClass?.qualifiedName + ") ", getActionsMethod,
                prj,
            )
        }
    }

    private fun getActionText(
        actionKey: String,
        scopeFQN: String,
        dtoType: String,
    ): String {
        // The display text comes from the raw key. Whether the module supports the lambda builder
        // decides which of the two text generators formats the action.
        val actionText = JavaFacade.toHumanText(actionKey)
        return if (FeatureAvailabilityUtil.isLambdaActionBuilderAvailable(prj, module)) {
            getActionBuilderLambdaStyleAction(pkg, scopeFQN, actionKey, actionText, dtoType)
        } else {
            getActionBuilderOldStyleAction(pkg, scopeFQN, actionKey, actionText, dtoType)
        }
    }
}
