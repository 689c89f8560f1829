/*
 * Inserts generated Java code into the PSI trees of an IntelliJ project so that an element's
 * service, DAO, DTO and meta builder classes refer to a parent entity. Each public update method
 * reads flags and names from the ElementGenerationContext properties, such as whether the parent
 * is version-aware, whether a persistence repository is used, the old API flag and the sort flag.
 * It then locates a target method through the find helpers, builds statements from text templates,
 * and splices them in at the top or bottom of that method's body. Fields that the generated code
 * needs, such as a repository or JPA DAO field, are added as private members and can also be
 * injected through the class's single constructor. Every insertion is followed by import
 * additions, reference shortening and reformatting, and any missing structure is reported as a
 * PlatformValidationException pointing at a navigatable element.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.icons.AllIcons;
import com.intellij.ide.highlighter.JavaFileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiJvmMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiParserFacade;
import com.intellij.psi.PsiQualifiedNamedElement;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.impl.GeneratedMarkerVisitor;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTypesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.exception.InternalErrorPlatformException;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.bc.service.TemplateProperties;
import org.quanolin.intellij.community.wigdet.bc.service.generator.ElementGenerationContext;
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.TemplatesKt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static methods and no state; the public update methods edit the classes from the
 * context in place.
 */
public class BcServiceMethodUpdaterUtils {

    /**
     * Resolves the class to search through JavaUtil.getAnyImplementationIfInterfaceOrElseClass,
     * then looks up the overriding getSpecification there; returns null when that resolution gives
     * null or no such method exists.
     */
    @Nullable
    public static PsiMethod findMethodGetSpecification(@NotNull PsiClass psiClass) {
        PsiClass bcEnumServiceImplClass = JavaUtil.getAnyImplementationIfInterfaceOrElseClass(psiClass);

        String method = "getSpecification";
        return bcEnumServiceImplClass != null ? JavaUtil.getMethodThatOverridesParentMethod(bcEnumServiceImplClass, method)
                : null;
    }

    /**
     * Same lookup pattern as findMethodGetSpecification, for doCreateEntity; null means either the
     * class or the method could not be found.
     */
    @Nullable
    public static PsiMethod findMethodDoCreateEntity(@NotNull PsiClass psiClass) {
        PsiClass bcEnumServiceImplClass = JavaUtil.getAnyImplementationIfInterfaceOrElseClass(psiClass);

        String method = "doCreateEntity";
        return bcEnumServiceImplClass != null ? JavaUtil.getMethodThatOverridesParentMethod(bcEnumServiceImplClass, method)
                : null;
    }

    /**
     * Same lookup pattern, for getList; updateGetListInAnySourceDAO calls it with the DAO class.
     */
    @Nullable
    public static PsiMethod findMethodGetList(@NotNull PsiClass psiClass) {
        PsiClass bcEnumServiceImplClass = JavaUtil.getAnyImplementationIfInterfaceOrElseClass(psiClass);

        String method = "getList";
        return bcEnumServiceImplClass != null ? JavaUtil.getMethodThatOverridesParentMethod(bcEnumServiceImplClass, method)
                : null;
    }

    /**
     * Same lookup pattern, for doUpdateEntity; note the method name string differs from this
     * helper's name.
     */
    @Nullable
    public static PsiMethod findMethodDoUpdate(@NotNull PsiClass psiClass) {
        PsiClass bcEnumServiceImplClass = JavaUtil.getAnyImplementationIfInterfaceOrElseClass(psiClass);

        String method = "doUpdateEntity";
        return bcEnumServiceImplClass != null ? JavaUtil.getMethodThatOverridesParentMethod(bcEnumServiceImplClass, method)
                : null;
    }

    /**
     * Same lookup pattern, for buildRowDependentMeta on the meta builder class.
     */
    @Nullable
    public static PsiMethod findMethodBuildRowDependentMeta(@NotNull PsiClass psiClass) {
        PsiClass bcEnumServiceImplClass = JavaUtil.getAnyImplementationIfInterfaceOrElseClass(psiClass);

        String method = "buildRowDependentMeta";
        return bcEnumServiceImplClass != null ? JavaUtil.getMethodThatOverridesParentMethod(bcEnumServiceImplClass, method)
                : null;
    }

    /**
     * Same lookup pattern, for buildIndependentMeta on the meta builder class.
     */
    @Nullable
    public static PsiMethod findMethodBuildIndependentMeta(@NotNull PsiClass psiClass) {
        PsiClass bcEnumServiceImplClass = JavaUtil.getAnyImplementationIfInterfaceOrElseClass(psiClass);

        String method = "buildIndependentMeta";
        return bcEnumServiceImplClass != null ? JavaUtil.getMethodThatOverridesParentMethod(bcEnumServiceImplClass, method)
                : null;
    }

    /**
     * Ensures the service has a getSpecification override, then puts the statement produced by
     * functionUpdating at the top of its body. functionCreating is only called when the override
     * is missing; it receives the entity class and must return the full method source text.
     */
    public static void updateGetSpecificationOnService(ElementGenerationContext context,
            Function<SpecificationUpdateData, PsiStatement> functionUpdating, Function<PsiClass, String> functionCreating) {

        PsiMethod psiMethod = findMethodGetSpecification(context.elementBcData().serviceClz());

        // Boolean.parseBoolean yields false for a missing property or any value other than "true"
        // in any case, so a missing flag means not version-aware.
        boolean isParentBcVersionAware = Boolean
                .parseBoolean(context.properties().getProperty(TemplateProperties.PARENT_VERSION_AWARE_CLASS.name()));

        String fieldName = context.properties().getProperty(TemplateProperties.PARENT_ENTITY_NAME.name());

        // Each map step yields empty on null, so bcName is the qualified name of the class that
        // contains the bcEnum member, or null if any link in the chain is missing.
        String bcName = Optional.of(context).map(ElementGenerationContext::elementBcData)
                .map(ElementGenerationContext.ElementBcData::bcEnum).map(PsiJvmMember::getContainingClass)
                .map(PsiClass::getQualifiedName).orElse(null);

        if (psiMethod == null) {

            // The generated text is parsed in the context of the service class so that names in it
            // resolve against that class.
            String s = functionCreating.apply(context.elementBcData().entityClz());

            PsiMethod method = JavaPsiFacade.getElementFactory(context.module().getProject())
                    .createMethodFromText(s, context.elementBcData().serviceClz());

            // PSI add returns the element actually placed in the tree, so the result of add is
            // kept rather than the detached method; later insertions must target the attached
            // method.
            psiMethod = (PsiMethod) context.elementBcData().serviceClz().add(method);
        }

        // The record is built after the method exists, because functionUpdating only gets these
        // values and not the method itself.
        SpecificationUpdateData prms = new SpecificationUpdateData(isParentBcVersionAware,
                context.elementBcData().entityClz().getQualifiedName(), fieldName, bcName);

        PsiStatement statement = functionUpdating.apply(prms);

        JavaCodeStyleManager instance = JavaCodeStyleManager.getInstance(context.module().getProject());

        // Goes directly after the opening brace, so it runs before any existing statements in
        // getSpecification.
        addStatementToMethod(context, psiMethod, statement);

        addImport(Cache.getBaseEntityMetaModelClass(context.module().getProject(), context.module()),
                context.elementBcData().serviceClz());

        // Imports the metamodel class by appending an underscore to the entity's qualified name,
        // for example com.x.Order becomes com.x.Order_. The string overload is used because it
        // parses the import text and does not need a PsiClass.
        addImport(context.elementBcData().entityClz().getQualifiedName() + "_", context.elementBcData().serviceClz());

        // Replaces fully qualified names in the generated code with simple names backed by
        // imports.
        instance.shortenClassReferences(statement);
        instance.shortenClassReferences(psiMethod);
    }

    /**
     * Prepends the elements returned by functionUpdate, which is given the bc enum name, to the
     * DAO's getList body. It silently does nothing when there is no getList, the method has no
     * body, or the function returns null or an empty list.
     */
    public static void updateGetListInAnySourceDAO(ElementGenerationContext context,
            Function<String, List<PsiElement>> functionUpdate) {

        PsiMethod psiMethod = findMethodGetList(context.elementBcData().daoClz());

        if (psiMethod == null || psiMethod.getBody() == null) {
            return;
        }

        List<PsiElement> statements = functionUpdate.apply(context.elementBcData().bcEnumName());

        if (statements == null || statements.isEmpty()) {
            return;
        }
        // Find the opening brace of the method
        PsiCodeBlock methodBody = psiMethod.getBody();

        // The body was already checked for null above, so this direct call cannot return null for
        // it; only the brace can be missing.
        PsiJavaToken lBrace = psiMethod.getBody().getLBrace();

        if (lBrace == null || methodBody == null) {
            return;
        }

        // Insert the statements right after the opening brace, keeping their order

        PsiElement anchor = methodBody.addAfter(PsiParserFacade.getInstance(context.module().getProject())
                .createWhiteSpaceFromText("\n"), lBrace);

        // Each element is added after the one before it, so the list order is kept. For example,
        // [A, B] ends up as "{ newline A B" followed by the old body.
        for (PsiElement statement : statements) {
            anchor = psiMethod.getBody().addAfter(statement, anchor);
        }
    }

    /**
     * Prepends a statement built by doCreateUpdateWithParentEntity to the service's
     * doCreateEntity. It throws if the method is missing or has no parameters, because the first
     * parameter's name is used as the entity variable in the template.
     */
    public static void updateDoCreateEntityInService(ElementGenerationContext context) {

        PsiClass serviceClass = context.elementBcData().serviceClz();

        PsiMethod psiMethod = findMethodDoCreateEntity(serviceClass);

        if (psiMethod == null) {
            throw new PlatformValidationException("Cannot find doCreateEntity method on class: <a href= \"1\">"
                    + serviceClass.getName() + "<a>.", JavaUtil.getNavigatableElement(serviceClass),
                    new IllegalStateException("Cannot find doCreateEntity method on class" + serviceClass.getName()),
                    serviceClass.getProject(), MessageType.INFO, AllIcons.General.Warning);
        }

        PsiParameterList parameterList = psiMethod.getParameterList();

        // Looked up before the branch because it is used both for the field search and for the
        // import when the parent is version-aware.
        PsiClass jpaDaoClass = Cache.getJpaDAOClass(context.module());
        String entity = null;
        if (parameterList.getParametersCount() > 0) {
            PsiParameter firstParam = parameterList.getParameters()[0];
            entity = firstParam.getName();

            // These flags only matter when the parent bc is version-aware; otherwise fieldName
            // stays null and is passed to the template as such.
            boolean isRepo = Boolean
                    .parseBoolean(context.properties().getProperty(TemplateProperties.IS_PERSISTENCE_REPOSITORY.name()));

            String fieldName = null;

            PsiClass parentRepoClz = context.elementBcData().parentRepoClz();

            boolean isParentVa = ResponseServiceUtils.isVersionAwareResponseService(context.elementBcData().parentBcEnum(),
                    context.module().getProject(), context.module());

            boolean isOldApi = Boolean.parseBoolean(context.properties().getProperty(TemplateProperties.OLD_API.name()));

            if (isParentVa) {

                if (isRepo) {
                    // Reuses the first service field, own or inherited, whose type is the parent
                    // repository class or a subtype of it. A new field is created only if none
                    // exists.
                    List<PsiField> psiFields = findFieldsBySuper(parentRepoClz.getQualifiedName(), serviceClass);
                    if (psiFields.isEmpty()) {
                        String repoName = Optional.of(parentRepoClz).map(PsiNamedElement::getName)
                                .orElseThrow(() -> new PlatformValidationException("Cannot get name class "
                                        + parentRepoClz.getName() + "<a>.", JavaUtil.getNavigatableElement(parentRepoClz),
                                        new IllegalStateException("Cannot get name class" + parentRepoClz.getName()),
                                        serviceClass.getProject(), MessageType.INFO, AllIcons.General.Warning));
                        // Names the new field after the repository class, for example
                        // OrderRepository becomes orderRepository.
                        fieldName = JavaUtil.deCapitalizeFirstLetter(repoName);
                        // The old API flag is passed as addToConstructor. When it is true, the
                        // field is also added as a parameter of the single constructor and
                        // assigned there, and the call throws if the service has zero or several
                        // constructors.
                        addPrivateFinalFieldToClass(parentRepoClz, fieldName, serviceClass, context.module(), isOldApi,
                                serviceClass.getConstructors());
                    } else {
                        fieldName = psiFields.iterator().next().getName();
                    }
                } else {
                    List<PsiField> psiFields = findFieldsBySuper(jpaDaoClass.getQualifiedName(), serviceClass);
                    if (psiFields.isEmpty()) {
                        // Falls back to the fixed name "jpaDao" when the service has no field
                        // typed as the JPA DAO class or a subclass of it.
                        fieldName = "jpaDao";
                        addPrivateFinalFieldToClass(jpaDaoClass, fieldName, serviceClass, context.module(), isOldApi,
                                serviceClass.getConstructors());
                    } else {
                        fieldName = psiFields.iterator().next().getName();
                    }
                }

                // The JPA DAO class is imported for both the repository and the DAO variant, but
                // only when the parent is version-aware.
                addImport(jpaDaoClass, serviceClass);
            }

            // Takes the first bc holder class the project reports; iterator().next() throws
            // NoSuchElementException when there is none.
            PsiClass bcHolderClass = EnumBcUtil.getProjectBcHolderClass(context.module()).iterator().next();

            PsiStatement statementFromText = JavaPsiFacade.getElementFactory(context.module().getProject())
                    .createStatementFromText(
                            TemplatesKt.doCreateUpdateWithParentEntity(entity, isRepo, isParentVa, fieldName,
                                    Optional.ofNullable(context.elementBcData().parentEntityClz())
                                            .map(PsiQualifiedNamedElement::getName)
                                            .orElseThrow(
                                                    () -> new PlatformValidationException("Cannot find entity on bc <a href=\"1\">"
                                                            + context.elementBcData().parentBcEnum() + "</a>.",
                                                            JavaUtil.getNavigatableElement(context.elementBcData().parentBcEnum()),
                                                            new IllegalStateException(
                                                                    "Cannot find entity on bc"
                                                                            + context.elementBcData().parentBcEnum() + "."),
                                                            context.module().getProject(), MessageType.INFO, AllIcons.General.Warning)),
                                    Optional.ofNullable(context.elementBcData().parentEntityClz())
                                            .map(PsiClass::getQualifiedName).orElse(null),
                                    bcHolderClass.getQualifiedName() + "." + context.elementBcData().bcEnumName()),
                            null);
            // Inserted at the very top of doCreateEntity, before any existing statements.
            addStatementToMethod(context, psiMethod, statementFromText);
        } else {
            throw new PlatformValidationException("Generation not available", null,
                    new IllegalStateException("Parameter list in doCreateEntity is empty"), context.module().getProject(),
                    MessageType.INFO, AllIcons.General.Warning);
        }
    }

    /**
     * Adds a private String field named parentEntityName + "Id" to the DTO, then appends the
     * template statement to the first constructor that takes one entity or DTO argument. It also
     * imports Optional, and the base entity class when the parent is version-aware.
     */
    public static void updateDTO(ElementGenerationContext context) {

        PsiClass dtoClass = context.elementBcData().dtoClz();

        boolean isVersionAware = ResponseServiceUtils.isVersionAwareResponseService(context.elementBcData().parentBcEnum(),
                context.module().getProject(), context.module());

        // Keeps constructors with exactly one parameter whose type inherits from the project's
        // base entity class or DataResponseDTO class; inheritance is checked deeply.
        PsiMethod[] constructorWithParameters = Arrays.stream(dtoClass.getConstructors())
                .filter(m -> !m.getParameterList().isEmpty()).filter(m -> isConstructorWithNeedParameters(m, 1,
                        Map.of(0, List.of(Cache.getBaseEntityClass(context.module().getProject(), context.module()),
                                Cache.getDataResponseDTOClass(context.module().getProject(), context.module())))))
                .toArray(PsiMethod[]::new);

        // The property value is used as it is, for example "order" gives "orderId"; unlike the
        // meta builder update, it is not decapitalized here.
        String fieldName = context.properties().getProperty(TemplateProperties.PARENT_ENTITY_NAME.name()) + "Id";

        String getter = context.properties().getProperty(TemplateProperties.GETTER_PARENT_ENTITY.name());

        // Throws when no constructor matched, which also guarantees that
        // constructorWithParameters[0] exists further down. The name of that constructor's single
        // parameter becomes the source variable in the template.
        String name = Arrays.stream(constructorWithParameters).findFirst().map(PsiMethod::getParameterList).map(pl -> pl.getParameter(0))
                .map(PsiParameter::getName)
                .orElseThrow(() -> new PlatformValidationException(
                        "Cannot find constructor with signature (T entity), where T extends BaseEntity or DataResponseDTO in <a href=\"\">"
                                + dtoClass.getName() + "</a>.",
                        JavaUtil.getNavigatableElement(dtoClass),
                        new IllegalStateException(
                                "Cannot find constructor(T entity), where T extends BaseEntity or DataResponseDTO in "
                                        + dtoClass.getName() + "."),
                        context.module().getProject(), MessageType.INFO, AllIcons.General.Warning));

        // addToConstructor is false here, so the constructor array is not used and the field is
        // not injected; it is only assigned by the appended statement.
        addPrivateFieldToClass(
                JavaPsiFacade.getInstance(context.module().getProject()).findClass("java.lang.String", GlobalSearchScope.allScope(context.module().getProject())),
                fieldName, dtoClass, context.module(), false, constructorWithParameters);

        PsiStatement statement = JavaPsiFacade.getElementFactory(context.module().getProject())
                .createStatementFromText(TemplatesKt.doUpdateWithParentEntity(name, isVersionAware, fieldName, getter), null);
        // Appended before the closing brace, so it runs after the constructor's existing
        // assignments.
        addStatementToMethodToEnd(context, constructorWithParameters[0], statement);

        if (isVersionAware) {
            addImport(Cache.getBaseEntityClass(context.module().getProject(), context.module()), dtoClass);
        }

        // Searches all scopes of the project for java.util.Optional; if it cannot be resolved,
        // this is reported as an internal error rather than a validation message.
        PsiClass optionalClass = JavaPsiFacade.getInstance(context.module().getProject()).findClass("java.util.Optional", GlobalSearchScope.allScope(context.module().getProject()));

        if (optionalClass == null) {
            throw new InternalErrorPlatformException("Cannot find Optional class in project", null,
                    new IllegalStateException("Cannot find Optional class in project"), context.module().getProject());
        }

        addImport(optionalClass, dtoClass);
    }

    /**
     * Prepends the bcCreationUpdateDoUpdate statement to doUpdateEntity, then adds any repository
     * or JPA DAO field the statement refers to. It returns at once, without changes, when the
     * service itself is an any-source version-aware response service.
     */
    public static void updateDoUpdateInService(ElementGenerationContext context) {

        if (ResponseServiceUtils.isAnySourceVersionAwareResponseService(context.elementBcData().serviceClz(),
                context.module().getProject(), context.module())) {
            return;
        }

        boolean isRepo = Boolean
                .parseBoolean(context.properties().getProperty(TemplateProperties.IS_PERSISTENCE_REPOSITORY.name()));

        boolean isParentVa = ResponseServiceUtils.isVersionAwareResponseService(context.elementBcData().parentBcEnum(),
                context.module().getProject(), context.module());

        boolean isOldApi = Boolean.parseBoolean(context.properties().getProperty(TemplateProperties.OLD_API.name()));

        PsiMethod methodDoUpdate = findMethodDoUpdate(context.elementBcData().serviceClz());

        if (methodDoUpdate == null) {
            throw new PlatformValidationException("Cannot find doUpdateEntity in <a href=\"1\">"
                    + context.elementBcData().serviceClz().getName() + "</a>.",
                    JavaUtil.getNavigatableElement(context.elementBcData().serviceClz()),
                    new IllegalStateException("Cannot find doUpdateEntity in "
                            + context.elementBcData().serviceClz().getName() + "."),
                    context.module().getProject(), MessageType.INFO, AllIcons.General.Warning);
        }

        // doUpdateEntity is expected to take the entity at index 0 and the data object at index 1;
        // getParameter returns null for an index out of range, so fewer than two parameters throws
        // here.
        if (methodDoUpdate.getParameterList().getParameter(1) == null
                || methodDoUpdate.getParameterList().getParameter(0) == null) {
            throw new PlatformValidationException(
                    "Cannot get parameters from doUpdateEntity in <a href=\"1\">"
                            + context.elementBcData().serviceClz().getName() + ".#" + methodDoUpdate.getName() + "</a>.",
                    JavaUtil.getNavigatableElement(context.elementBcData().serviceClz()),
                    new IllegalStateException("Cannot get parameters from doUpdateEntity in "
                            + context.elementBcData().serviceClz().getName() + ".#" + methodDoUpdate.getName() + " ."),
                    context.module().getProject(), MessageType.INFO, AllIcons.General.Warning);
        }

        // requireNonNull only satisfies nullability checks, since the null case already threw
        // above.
        String paramNameData = Objects.requireNonNull(methodDoUpdate.getParameterList().getParameter(1)).getName();

        String paramNameEntity = Objects.requireNonNull(methodDoUpdate.getParameterList().getParameter(0)).getName();

        String fieldName = context.properties().getProperty(TemplateProperties.PARENT_ENTITY_NAME.name());

        String setterField = context.properties().getProperty(TemplateProperties.SETTER_PARENT_ENTITY.name());

        List<PsiField> jpaPsiFields = findFieldsBySuper(Cache.getJpaDAOClass(context.module()).getQualifiedName(),
                context.elementBcData().serviceClz());

        // The first matching field wins when several are typed as the JPA DAO class or a subclass;
        // the default name "jpaDao" matches the field created in doCreateEntity.
        String jpaDaoField = jpaPsiFields.isEmpty() ? "jpaDao" : jpaPsiFields.get(0).getName();

        List<PsiField> repoFields = new ArrayList<>();
        if (context.elementBcData().parentRepoClz() != null) {
            // findFieldsBySuper also accepts subtypes; the filter then keeps only fields whose
            // type is exactly the parent repository class.
            repoFields.addAll(
                    findFieldsBySuper(context.elementBcData().parentRepoClz().getQualifiedName(), context.elementBcData().serviceClz())
                            .stream().filter(f-> context.elementBcData().parentRepoClz().equals(PsiTypesUtil.getPsiClass(f.getType()))).toList());
        }

        String repoField;

        // With a version-aware parent, an existing exact-type field name is preferred. Otherwise
        // the repository class name is decapitalized, for example OrderRepository gives
        // orderRepository. repoField is null when neither is available or when the parent is not
        // version-aware.
        if (isParentVa) {
            String repoFieldName = repoFields.isEmpty() ? null : repoFields.get(0).getName();
            repoField = repoFields.isEmpty() && context.elementBcData().parentRepoClz() != null && context.elementBcData().parentRepoClz().getName() != null ? JavaUtil.deCapitalizeFirstLetter(context.elementBcData().parentRepoClz().getName()) : repoFieldName;
        } else {
            repoField = null;
        }

        PsiStatement statementFromText = JavaPsiFacade.getElementFactory(context.module().getProject())
                .createStatementFromText(
                        TemplatesKt.bcCreationUpdateDoUpdate(isRepo, isParentVa, paramNameData,
                                Optional.of(context).map(ElementGenerationContext::elementBcData)
                                        .map(ElementGenerationContext.ElementBcData::dtoClz)
                                        .map(PsiNamedElement::getName)
                                        .orElseThrow(() -> new PlatformValidationException("Cannot find DTO class", null,
                                                new IllegalStateException("Cannot find dto class"),
                                                context.module().getProject(), MessageType.INFO, AllIcons.General.Warning)),
                                fieldName, paramNameEntity, setterField, repoField,
                                Optional.of(context.elementBcData()).map(ElementGenerationContext.ElementBcData::parentEntityClz)
                                        .map(PsiClass::getQualifiedName)
                                        .orElseThrow(() -> new PlatformValidationException(
                                                "Cannot find entity on bc <a href=\"1\">"
                                                        + context.elementBcData().parentBcEnum().getName() + "</a>",
                                                JavaUtil.getNavigatableElement(context.elementBcData().parentBcEnum()),
                                                new IllegalStateException("Cannot find entity on bc <a href=\"1\">"
                                                        + context.elementBcData().parentBcEnum().getName() + "</a>"),
                                                context.module().getProject(), MessageType.INFO, AllIcons.General.Warning)),
                                jpaDaoField),
                        null);

        // The statement goes in before the fields are added below; both only need the names, which
        // were already fixed above.
        addStatementToMethod(context, methodDoUpdate, statementFromText);

        if (isParentVa) {

            if (isRepo) {
                // Adds the repository field only when its name was derived rather than found, so
                // an existing exact-type field is never duplicated.
                if (repoField != null && repoFields.isEmpty()) {
                    addPrivateFinalFieldToClass(context.elementBcData().parentRepoClz(), repoField, context.elementBcData().serviceClz(),
                            context.module(), isOldApi, context.elementBcData().serviceClz().getConstructors());
                }
            } else {
                // The JPA DAO field is added only in the non-repository case, even though
                // jpaDaoField is always passed to the template.
                if (jpaPsiFields.isEmpty()) {
                    addPrivateFinalFieldToClass(Cache.getJpaDAOClass(context.module()), jpaDaoField, context.elementBcData().serviceClz(),
                            context.module(), isOldApi, context.elementBcData().serviceClz().getConstructors());
                }
            }

        }

        // Imports the DTO metamodel class, the DTO qualified name plus "_", using the string
        // overload.
        addImport(context.elementBcData().dtoClz().getQualifiedName() + "_", context.elementBcData().serviceClz());
    }

    /**
     * Appends field meta statements for the field decapitalize(parentEntityName) + "Id" to the
     * meta builder. The enabled statement goes into buildRowDependentMeta, and the filter
     * statement, plus the sort statement when enabled, goes into buildIndependentMeta.
     */
    public static void updateDependentAndIndependentOnMetaBuilder(ElementGenerationContext context) {

        PsiClass metaClz = context.elementBcData().metaClz();

        PsiClass dtoClz = context.elementBcData().dtoClz();

        // Decapitalized before the suffix is added, for example "Order" gives "orderId".
        String fieldName = JavaUtil.deCapitalizeFirstLetter(context.properties().getProperty(TemplateProperties.PARENT_ENTITY_NAME.name()))+"Id";

        PsiMethod dependentFieldMeta = findMethodBuildRowDependentMeta(metaClz);
        PsiMethod inDependentFieldMeta = findMethodBuildIndependentMeta(metaClz);

        if (dependentFieldMeta == null || inDependentFieldMeta == null) {

            // Builds the list of missing methods for the message: both missing gives
            // "dependentFieldMeta and inDependentFieldMeta", and only the second missing gives
            // "inDependentFieldMeta".
            String name = dependentFieldMeta == null ? "dependentFieldMeta" : "";

            if (inDependentFieldMeta == null) {
                if (name.isBlank()) {
                    name = name + "inDependentFieldMeta";
                } else {
                    name = name + " and inDependentFieldMeta";
                }
            }

            throw new PlatformValidationException("Cannot found on <a href=\"1\">"
                    + context.elementBcData().metaClz() + "</a> method " + name,
                    JavaUtil.getNavigatableElement(context.elementBcData().parentBcEnum()),
                    new IllegalStateException("Cannot find entity on bc <a href=\"1\">"
                            + context.elementBcData().parentBcEnum().getName() + "</a>"),
                    context.module().getProject(), MessageType.INFO, AllIcons.General.Warning);
        }

        // Past the check above, both methods are non-null. Each must have a first parameter,
        // because its name is the variable the templates write to.
        if (dependentFieldMeta.getParameterList().getParameter(0) == null) {
            throw new PlatformValidationException("Cannot get parameters on <a href=\"1\">"
                    + context.elementBcData().metaClz().getName() + ".#dependentFieldMeta </a>.",
                    JavaUtil.getNavigatableElement(dependentFieldMeta),
                    new IllegalStateException(
                            "Cannot get parameters on " + context.elementBcData().metaClz().getName() + ".#dependentFieldMeta"),
                    context.module().getProject(), MessageType.INFO, AllIcons.General.Warning);
        }

        if (inDependentFieldMeta.getParameterList().getParameter(0) == null) {
            throw new PlatformValidationException("Cannot get parameters on <a href=\"1\">"
                    + context.elementBcData().metaClz().getName() + ".#inDependentFieldMeta </a>.",
                    JavaUtil.getNavigatableElement(inDependentFieldMeta),
                    new IllegalStateException(
                            "Cannot get parameters on " + context.elementBcData().metaClz().getName() + ".#inDependentFieldMeta"),
                    context.module().getProject(), MessageType.INFO, AllIcons.General.Warning);
        }

        String fieldsDependentMeta = Objects.requireNonNull(dependentFieldMeta.getParameterList().getParameter(0)).getName();

        String fieldInDependentMeta = Objects.requireNonNull(inDependentFieldMeta.getParameterList().getParameter(0)).getName();

        PsiStatement enableFieldStatement = JavaPsiFacade.getElementFactory(context.module().getProject())
                .createStatementFromText(TemplatesKt.getFieldEnabledMeta(dtoClz.getQualifiedName(), fieldName, fieldsDependentMeta), null);

        PsiStatement filterFieldStatement = JavaPsiFacade.getElementFactory(context.module().getProject()).createStatementFromText(TemplatesKt.getFieldFilterMeta(dtoClz.getQualifiedName(), fieldName, fieldInDependentMeta), null);

        // Always built but only inserted when IS_META_SORT_ENABLED is "true".
        PsiStatement sortFieldStatement = JavaPsiFacade.getElementFactory(context.module().getProject()).createStatementFromText(TemplatesKt.getFieldSortMeta(dtoClz.getQualifiedName(), fieldName, fieldInDependentMeta), null);

        // All three statements are appended before the closing brace, so the filter comes before
        // the sort within buildIndependentMeta.
        addStatementToMethodToEnd(context, dependentFieldMeta, enableFieldStatement);

        addStatementToMethodToEnd(context, inDependentFieldMeta, filterFieldStatement);

        if (Boolean.parseBoolean(context.properties()
                .getProperty(TemplateProperties.IS_META_SORT_ENABLED.name()))) {
            addStatementToMethodToEnd(context, inDependentFieldMeta, sortFieldStatement);
        }

    }

    /**
     * Delegates with both private and final set to true; addToConstructor decides whether the
     * single constructor also receives and assigns the field.
     */
    private static PsiField addPrivateFinalFieldToClass(PsiClass fieldClass, String fieldName, PsiClass parentClazz,
            Module module, Boolean addToConstructor, PsiMethod[] constructors) {
        PsiField psiField = addFieldToClass(fieldClass, fieldName, parentClazz, module, addToConstructor, constructors,
                List.of(Pair.create("private", true), Pair.create("final", true)));

        shortenClassReferences(module, psiField);

        return psiField;
    }

    /**
     * Delegates with private set and final explicitly cleared, so the field can be assigned
     * outside a constructor.
     */
    private static PsiField addPrivateFieldToClass(PsiClass fieldClass, String fieldName, PsiClass parentClazz,
            Module module, Boolean addToConstructor, PsiMethod[] constructors) {
        PsiField psiField = addFieldToClass(fieldClass, fieldName, parentClazz, module, addToConstructor, constructors,
                List.of(Pair.create("private", true), Pair.create("final", false)));

        shortenClassReferences(module, psiField);

        return psiField;
    }

    /**
     * Creates a field typed as fieldClass, applies the modifier pairs in list order (true adds,
     * false removes), and inserts it into parentClazz. When addToConstructor is set, it appends a
     * same-named parameter to the single constructor and ends its body with this.name = name.
     * Finally it imports fieldClass into parentClazz's file.
     */
    private static PsiField addFieldToClass(PsiClass fieldClass, String fieldName, PsiClass parentClazz, Module module,
            Boolean addToConstructor, PsiMethod[] constructors, List<Pair<String, Boolean>> modifiers) {
        PsiField psiField = JavaPsiFacade.getElementFactory(module.getProject()).createField(fieldName,
                JavaPsiFacade.getElementFactory(module.getProject()).createType(fieldClass));
        // Retrieve and set the modifier list
        PsiModifierList modifierList = psiField.getModifierList();
        // Modifiers are skipped entirely when the list is null or the modifier list is missing or
        // read-only.
        if (modifierList != null && modifierList.isWritable() && modifiers != null) {
            modifiers.forEach(m -> modifierList.setModifierProperty(m.first, m.second));
        }
        // Add the field to the class
        parentClazz.add(psiField);

        // These checks run after the field has already been inserted into the class. Exactly one
        // constructor is required, because it is ambiguous which of several should receive the
        // parameter.
        if (addToConstructor) {
            if (constructors == null || constructors.length < 1) {
                throw new PlatformValidationException(
                        "Cannot find constructor on <a href=\"1\">" + parentClazz.getName() + "</a>",
                        JavaUtil.getNavigatableElement(parentClazz),
                        new IllegalStateException("Cannot find constructor " + parentClazz.getName()),
                        parentClazz.getProject(), MessageType.INFO, AllIcons.General.Warning);
            } else if (constructors.length > 1) {
                throw new PlatformValidationException(
                        "Find more than 1 constructor on <a href=\"1\">" + parentClazz.getName() + "</a>",
                        JavaUtil.getNavigatableElement(parentClazz),
                        new IllegalStateException("Find more than 1 on " + parentClazz.getName()),
                        parentClazz.getProject(), MessageType.INFO, AllIcons.General.Warning);
            }

            PsiMethod constructor = constructors[0];
            PsiParameter parameter = JavaPsiFacade.getElementFactory(module.getProject()).createParameter(fieldName,
                    JavaPsiFacade.getElementFactory(module.getProject()).createType(fieldClass));
            // The new parameter is added after the constructor's existing parameters.
            constructor.getParameterList().add(parameter);

            // Create the assignment statement using PsiElementFactory
            PsiElementFactory factory = JavaPsiFacade.getElementFactory(module.getProject());
            // Parsed with the constructor as context so that the names resolve there; the
            // parameter deliberately shadows the field, so the "this." qualifier is needed.
            PsiStatement assignment = factory.createStatementFromText("this." + fieldName + " = " + fieldName + ";",
                    constructor);

            // Add the assignment statement to the constructor body
            if (constructor.getBody() != null) {
                constructor.getBody().add(assignment);
            }

            shortenClassReferences(module, assignment);
        }

        addImport(fieldClass, parentClazz);

        return psiField;
    }

    /**
     * Tests a method's signature. count, when given, must equal the parameter count and the map's
     * size, unless the map is empty. Each map entry needs the parameter at its index to resolve to
     * a class that deeply inherits from one of the non-null listed classes. For example, with
     * count 1 and {0: [BaseEntity, DataResponseDTO]}, a constructor (OrderEntity e) with
     * OrderEntity extending BaseEntity passes, while (String s) fails.
     */
    private static boolean isConstructorWithNeedParameters(PsiMethod method, Integer count,
            Map<Integer, List<PsiClass>> classInheritors) {

        if (count != null && method.getParameters().length != count) {
            return false;
        }
        if (count != null && !classInheritors.isEmpty() && classInheritors.size() != count) {
            return false;
        }
        return classInheritors.entrySet().stream().allMatch(c -> {
            PsiClass pc = Optional.of(method.getParameterList()).map(pl -> pl.getParameter((int) c.getKey()))
                    .map(PsiParameter::getType).map(PsiTypesUtil::getPsiClass).orElse(null);

            // A parameter that is missing or of a primitive or unresolvable type fails the match.
            if (pc == null) {
                return false;
            }

            return c.getValue().stream()
                    .filter(Objects::nonNull)
                    .anyMatch(sc -> pc.isInheritor(sc, true));
        });
    }

    /**
     * Inserts a newline and then the statement directly after the opening brace, so repeated calls
     * leave the newest statement at the top. It returns the inserted, shortened and reformatted
     * element, or null when the method has no body.
     */
    private static PsiElement addStatementToMethod(ElementGenerationContext context, PsiMethod method,
            PsiStatement statement) {
        PsiCodeBlock methodBody = method.getBody();

        PsiJavaToken lBrace = Optional.of(method).map(PsiMethod::getBody).map(PsiCodeBlock::getLBrace).orElse(null);
        PsiElement anchor;
        if (lBrace != null && methodBody != null) {

            // Insert the statement right after the opening brace

            anchor = methodBody.addAfter(PsiParserFacade.getInstance(context.module().getProject())
                    .createWhiteSpaceFromText("\n"), lBrace);

            // Shortening and reformatting act on the element returned by addAfter, which is the
            // copy actually placed in the tree.
            PsiElement psiElement = method.getBody().addAfter(statement, anchor);

            shortenClassReferences(context.module(), psiElement);

            return psiElement;
        }

        return null;
    }

    /**
     * Inserts the statement just before the closing brace, after all existing statements; returns
     * the inserted, formatted element, or null for a method without a body.
     */
    private static PsiElement addStatementToMethodToEnd(ElementGenerationContext context, PsiMethod method,
            PsiStatement statement) {
        PsiCodeBlock methodBody = method.getBody();

        PsiJavaToken rBrace = Optional.of(method).map(PsiMethod::getBody).map(PsiCodeBlock::getRBrace).orElse(null);
        if (rBrace != null && methodBody != null) {

            PsiElement psiElement = method.getBody().addBefore(statement, rBrace);

            shortenClassReferences(context.module(), psiElement);

            return psiElement;
        }

        return null;
    }

    /**
     * Returns the fields of psiClass, including inherited ones, whose class type equals or deeply
     * inherits from the class named superClassFQN. The result is empty when psiClass has no module
     * or the name does not resolve in the module's scope with its dependencies and libraries.
     */
    private static List<PsiField> findFieldsBySuper(String superClassFQN, PsiClass psiClass) {

        com.intellij.openapi.module.Module moduleClass = ModuleUtilCore.findModuleForPsiElement(psiClass);

        JavaPsiFacade facade = JavaPsiFacade.getInstance(psiClass.getProject());

        if (moduleClass == null) {
            return Collections.emptyList();
        }

        PsiClass requiredSuper = facade.findClass(superClassFQN,
                GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(moduleClass));

        List<PsiField> matchingFields = new ArrayList<>();
        for (PsiField field : psiClass.getAllFields()) {
            PsiType type = field.getType();
            // Primitive and array field types are skipped; only class types can match.
            if (type instanceof PsiClassType) {
                PsiClassType psiClassType = (PsiClassType) type;
                PsiClass fieldClass = psiClassType.resolve();
                if (fieldClass != null && requiredSuper != null && (fieldClass.isInheritor(requiredSuper, true)
                        || fieldClass.equals(requiredSuper))) {
                    matchingFields.add(field);
                }
            }
        }

        return matchingFields;
    }

    /**
     * Adds a single-class import for importPsiClass to parentClass's Java file. It skips classes
     * without a qualified name and files that already contain an import for exactly that name; a
     * wildcard import of the package does not count.
     */
    private static void addImport(PsiClass importPsiClass, PsiClass parentClass) {
        String classFqn = importPsiClass.getQualifiedName();
        if (classFqn == null) {
            return;
        }

        if (parentClass.getContainingFile() instanceof PsiJavaFile) {

            PsiJavaFile javaFile = (PsiJavaFile) parentClass.getContainingFile();

            PsiImportList importList = javaFile.getImportList();

            // Without an import list, JavaCodeStyleManager decides how to import the class
            // instead.
            if (importList == null) {
                JavaCodeStyleManager.getInstance(parentClass.getProject()).addImport(javaFile, importPsiClass);
                return;
            }

            if (importList.findSingleImportStatement(classFqn) != null) {
                return;
            }
            PsiImportStatement importStatement = JavaPsiFacade.getElementFactory(parentClass.getProject())
                    .createImportStatement(importPsiClass);
            importList.add(importStatement);

            shortenClassReferences(importStatement);
        }
    }

    /**
     * Adds "import fqn;" to parentClass's Java file without resolving fqn, which lets it import
     * classes that are not found as PsiClass, such as the "_" metamodel names. It does nothing
     * when the file has no import list or already has that exact single import.
     */
    private static void addImport(String fqn, PsiClass parentClass) {
        if (parentClass.getContainingFile() instanceof PsiJavaFile) {

            PsiJavaFile javaFile = (PsiJavaFile) parentClass.getContainingFile();

            PsiImportList importList = javaFile.getImportList();

            if (importList == null) {
                return;
            }
            if (importList.findSingleImportStatement(fqn) != null) {
                return;
            }
            // Build the import statement by parsing a throwaway file containing only that import
            PsiJavaFile aFile = (PsiJavaFile) PsiFileFactory.getInstance(parentClass.getProject())
                    .createFileFromText("DUMMY_FILE", JavaFileType.INSTANCE, "import " + fqn + ";");
            PsiImportStatementBase statement = extractImport(aFile, false);
            // The statement is marked as generated before it is added.
            GeneratedMarkerVisitor.markGenerated(statement);
            importList.add(statement);
            shortenClassReferences(statement);
        }
    }

    /**
     * Replaces qualified names inside the element with simple names plus imports, then reformats
     * it to the project's code style.
     */
    private static void shortenClassReferences(Module module, PsiElement psiElement) {
        JavaCodeStyleManager styleManager = JavaCodeStyleManager.getInstance(module.getProject());
        CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(module.getProject());

        styleManager.shortenClassReferences(psiElement);
        codeStyleManager.reformat(psiElement);
    }

    /**
     * Same as the module overload, but finds the module from the element itself and does nothing
     * when it has none.
     */
    private static void shortenClassReferences(PsiElement psiElement) {
        Module module = ModuleUtilCore.findModuleForPsiElement(psiElement);
        if (module == null) {
            return;
        }

        JavaCodeStyleManager styleManager = JavaCodeStyleManager.getInstance(module.getProject());
        CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(module.getProject());

        styleManager.shortenClassReferences(psiElement);
        codeStyleManager.reformat(psiElement);
    }

    /**
     * Expects a file parsed from exactly one import line; the asserts fail, when enabled, if there
     * is no import list or not exactly one import of the requested kind.
     */
    private static PsiImportStatementBase extractImport(PsiJavaFile aFile, boolean isStatic) {
        PsiImportList importList = aFile.getImportList();
        assert importList != null : aFile;

        Object[] statements = isStatic ? importList.getImportStaticStatements() : importList.getImportStatements();
        assert statements.length == 1 : aFile.getText();
        PsiImportStatementBase importStatement = (PsiImportStatementBase) statements[0];

        return importStatement;
    }

    /**
     * The values handed to the getSpecification updating function: whether the parent bc is
     * version-aware, the entity's qualified name, the PARENT_ENTITY_NAME property, and the
     * qualified name of the class containing the bc enum, which may be null.
     */
    public record SpecificationUpdateData(Boolean isParentBcVersionAware, String entity, String fieldName, String bc) {
    }

}
