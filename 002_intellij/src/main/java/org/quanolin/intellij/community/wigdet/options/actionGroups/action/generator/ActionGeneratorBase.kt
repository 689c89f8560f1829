/*
 * Turns a JSON string literal that names an action in a widget definition into the Java program
 * elements an action generator needs. It finds the module, root package, enclosing property,
 * nearest bc value, the enum constant that defines that bc, the bc's service class and that
 * service's DTO class. The constructor does all of this through initAndValidate, which fills the
 * lateinit fields in dependency order and throws PlatformValidationException at the first link it
 * cannot resolve. If construction succeeds, every field is set for subclasses. Last, it finds the
 * service's getActions method, first adding a generated one if the class has none.
 */
package org.quanolin.intellij.community.wigdet.options.actionGroups.action.generator

import com.intellij.json.psi.JsonProperty
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElementFactory
import com.intellij.psi.PsiEnumConstant
import com.intellij.psi.PsiMethod
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import com.intellij.psi.search.GlobalSearchScope

import java.util.Arrays
import java.util.Optional

import org.quanolin.intellij.community.common.Cache
import org.quanolin.intellij.community.common.util.BcUtil
import org.quanolin.intellij.community.common.util.EnumBcUtil
import org.quanolin.intellij.community.common.util.JavaFacade
import org.quanolin.intellij.community.common.util.JsonFacade
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.exception.PlatformValidationException
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getNewActionMethod
import org.quanolin.intellij.community.wigdet.options.actionGroups.action.StandardActionType

/**
 * Takes the project and the action's string literal; prj stays mutable after construction, but the
 * resolved fields are not recomputed.
 */
abstract class ActionGeneratorBase constructor(
        var prj: Project,
        tagValue: JsonStringLiteral) {
    /**
     * Code style manager taken from the service class's project rather than from prj.
     */
    lateinit var instance: JavaCodeStyleManager
    lateinit var serviceElementFactory: PsiElementFactory
    /**
     * Either an existing getActions method of the service class or one generated into it during
     * construction.
     */
    lateinit var getActionsPsiMethod: PsiMethod
    lateinit var scp: GlobalSearchScope
    lateinit var module: Module
    lateinit var pkg: String
    lateinit var keyProp: JsonProperty
    lateinit var actionLiteral: JsonStringLiteral
    /**
     * Action name after JavaFacade.toUrlParamFriendly; checked to be non-blank.
     */
    lateinit var actionNameCleaned: String
    lateinit var bcJsonStringLiteral: JsonStringLiteral
    /**
     * Text value of bcJsonStringLiteral; checked to be non-blank.
     */
    lateinit var bc: String
    lateinit var bcPsiElement: PsiEnumConstant
    lateinit var bcEnumServiceClass: PsiClass
    lateinit var dtoPsiClz: PsiClass

    /**
     * Runs inside the base constructor, before any subclass property initializers, so subclass
     * state is not available to initAndValidate.
     */
    init {
        initAndValidate(this.prj, tagValue)
    }

    private fun initAndValidate(prj: Project, keyValue: JsonStringLiteral) {
        // Every error links back to a PSI element so the message can point at the offending JSON
        // or Java element.
        val nullableModule = ModuleUtil.findModuleForPsiElement(keyValue);

        if (nullableModule == null) {
            throw PlatformValidationException(
                "cannot determine project module for <a href=\"1\">key</a>",
                keyValue, prj);
        }

        module = nullableModule;
        pkg = Cache.getPlatformRootPackageWithoutDot(prj, module);
        val propName = JsonFacade.getParentOfType(keyValue, JsonProperty::class.java);

        if (propName == null) {
            throw PlatformValidationException(
                "<a href=\"1\">key</a> must belong to a valid json property",
                keyValue, prj);
        }

        keyProp = propName;
        actionLiteral = keyValue;

        // A key made only of characters removed by this clean-up becomes blank and is rejected
        // below.
        actionNameCleaned = JavaFacade.toUrlParamFriendly(JsonFacade.getValue(keyValue));

        if (actionNameCleaned.trim().isBlank()) {
            throw PlatformValidationException(
                "<a href=\"1\">key</a> must not be empty, but was key = \"${JsonFacade.getValue(keyValue)}\" <=> \"\" (after clean up from chars, that need URLEncoding)",
                keyValue, prj);
        }

        // The search for bc starts from the enclosing property, not the literal, and the error
        // below points at that property.
        val nullableBc = BcUtil.getNearestBc(keyProp);

        if (nullableBc == null) {
            throw PlatformValidationException(
                "cannot determine bc tag or value for <a href=\"1\">key</a> in current widget",
                keyProp, prj);
        }

        bcJsonStringLiteral = nullableBc;
        bc = JsonFacade.getValue(bcJsonStringLiteral);

        if (bc.trim().isBlank()) {
            throw PlatformValidationException("widget <a href=\"1\">bc</a> must not be empty, but was bc = \"$bc",
                bcJsonStringLiteral, prj);
        }

        // Only the first element of the returned pair, the enum constant, is used; the second is
        // ignored.
        val nullableBcPsiElement = EnumBcUtil
            .getLinkAndAutocompletionByBc(bc, prj, module).first;

        if (nullableBcPsiElement == null) {
            throw PlatformValidationException("cannot determine enum where <a href=\"1\">bc</a> = $bc is defined",
                bcJsonStringLiteral, prj)
        }

        bcPsiElement = nullableBcPsiElement;

        // Each lookup from here on depends on the previous result: enum constant, then service
        // class, then DTO class.
        val nullableServiceEnum = EnumBcUtil.getBcServiceClass(bcPsiElement, prj, module);

        if (nullableServiceEnum == null) {
            throw PlatformValidationException(
                "cannot determine Service class for <a href=\"1\">bc</a> = $bc in enum = ${bcPsiElement.containingClass?.qualifiedName}",
                bcPsiElement, prj
            );
        }

        bcEnumServiceClass = nullableServiceEnum;

        val nullableEnumServiceDtoClass = EnumBcUtil
            .getBcServiceDtoClass(bcEnumServiceClass, prj, module);

        if (nullableEnumServiceDtoClass == null) {
            throw PlatformValidationException(
                "cannot determine Dto of <a href=\"1\">Service class</a> = ${bcEnumServiceClass.qualifiedName} for bc = $bc defined in enum = ${bcPsiElement.containingClass?.qualifiedName}",
                bcEnumServiceClass, prj
            );
        }

        dtoPsiClz = nullableEnumServiceDtoClass;

        // Search scope covers the module plus parent and child modules and libraries.
        scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj);

        instance = JavaCodeStyleManager.getInstance(bcEnumServiceClass.project);
        serviceElementFactory = JavaPsiFacade.getElementFactory(prj)

        // Must run last, because generating the method needs bcEnumServiceClass, dtoPsiClz and
        // pkg.
        getActionsPsiMethod = getActionMethod();
    }

    private fun getActionMethod(): PsiMethod {
        // Wraps the methods array and flattens it into a stream of methods. It matches on the name
        // alone, so with overloads the first one in declaration order wins.
        val actionMethod = Optional.of(bcEnumServiceClass.methods)
            .stream()
            .flatMap(Arrays::stream)
            .filter { "getActions" == it.name }
            .findFirst();

        // service has no getActions() yet: generate it and look it up again
        return actionMethod.orElseGet{
            // Changes the service class in place; the lookup below runs again over the class's
            // updated methods.
            genGetActionsMethod();

            return@orElseGet Optional.of(bcEnumServiceClass.methods)
                .stream()
                .flatMap(Arrays::stream)
                .filter { "getActions" == it.name }
                .findFirst()
                .orElseThrow {
                    // Only reached when the generated method text did not yield a method named
                    // getActions.
                    PlatformValidationException(
                        "cannot determine getActions() method in <a href=\"1\">${bcEnumServiceClass.name}</a> (bc = $bc, enum = ${bcPsiElement.containingClass?.qualifiedName})",
                        bcEnumServiceClass, prj
                    )
                }
        }
    }

    private fun genGetActionsMethod() {
        val factory = JavaPsiFacade.getElementFactory(prj);
        // The method text is built from the DTO class and the root package. The service class
        // serves as context, so names in the text resolve against it.
        val method = factory.createMethodFromText(
            getNewActionMethod(dtoPsiClz, pkg),
            bcEnumServiceClass
        );

        // The new method is appended to the class body; getActionMethod finds it afterwards by
        // name.
        bcEnumServiceClass.add(method);
    }

    companion object {
        /**
         * Maps each standard action key to a snippet that starts with a dot and ends with a
         * newline, ready to add to a builder chain in lambda configuration style.
         */
        val standardLambdaStyleAction = mapOf<String, String>(
            StandardActionType.SAVE.key to ".save(sv -> sv.text(\"Save\"))\n",
            StandardActionType.CREATE.key to ".create(crt -> crt.text(\"Create\"))\n",
            StandardActionType.DELETE.key to ".delete(dlt -> dlt.text(\"Delete\"))\n",
            StandardActionType.CANCEL_CREATE.key to ".cancelCreate(ccr -> ccr.text(\"Cancel\"))\n",
            StandardActionType.ASSOCIATE.key to ".associate(assoc -> assoc.text(\"Associate\"))\n"
        )

        /**
         * The same five keys as above, but each snippet uses the chained style that ends with
         * add().
         */
        val standardOldStyleAction = mapOf<String, String>(
            StandardActionType.SAVE.key to ".save().text(\"Save\").add()\n",
            StandardActionType.CREATE.key to ".create().text(\"Create\").add()\n",
            StandardActionType.DELETE.key to ".delete().text(\"Delete\").add()\n",
            StandardActionType.CANCEL_CREATE.key to ".cancelCreate().text(\"Cancel\").add()\n",
            StandardActionType.ASSOCIATE.key to ".associate().text(\"Associate\").add()\n"
        )
    }
}
