/*
 * Generates or updates the classes of a business component (service, DTO, entity, meta, DAO,
 * repository) from dialog input. createElements first works out, under a read action, which of
 * those classes already exist. It also builds a Properties map of template values, and bundles
 * both into an ElementGenerationContext with no generation type. Then, inside a write command, it
 * walks elementsToGenerate() in order. Each type gets a context that carries the same
 * ElementBcData and Properties, and that type's factory creates the element or updates the
 * existing one. Validation failures surface as PlatformValidationException thrown through
 * throwPlatformException.
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiQualifiedNamedElement;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.common.util.JavaUtil;
import org.quanolin.intellij.community.common.util.ResponseServiceUtils;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.bc.common.ResponseServiceType;
import org.quanolin.intellij.community.wigdet.bc.service.ElementPostfix;
import org.quanolin.intellij.community.wigdet.bc.service.TemplateProperties;
import org.quanolin.intellij.community.wigdet.bc.service.utils.JavaNameUtils;
import org.quanolin.intellij.community.wigdet.bc.service.utils.RepositoryUtils;

/**
 * The order of generation comes entirely from elementsToGenerate(). This class resolves existing
 * classes, builds the template properties and runs each type's factory.
 */
public abstract class BcServiceGenerator
        extends AbstractBcServiceGenerator<BcDialogCreationData, ElementGenerationContext.ElementBcData,
        ElementGenerationContext> {

    /**
     * Two phases in a fixed order. The context, which reads PSI and indexes, is built completely
     * under a read action. Only then are elements written inside one write command on the project,
     * so all generated changes form a single command. Any exception from either phase, including
     * validation errors, propagates to the caller.
     */
    @Override
    public ElementGenerationContext.ElementBcData createElements(Module module,
            BcDialogCreationData data,
            NavigatablePsiElement navigatablePsiElement) throws Exception {
        Project project = module.getProject();
        ElementGenerationContext elementGenerationContext =
                ApplicationManager.getApplication().runReadAction(
                (ThrowableComputable<ElementGenerationContext, Exception>) () -> createElementGenerationContext(module,
                data, navigatablePsiElement)
        );
        return WriteCommandAction.runWriteCommandAction(project,
                (ThrowableComputable<ElementGenerationContext.ElementBcData, Exception>) () -> createElementsService(
                elementGenerationContext)
        );
    }

    /**
     * Runs inside the write command. Each iteration rebuilds the context with the next
     * GenerationType but passes on the ElementBcData and Properties from the previous context, so
     * what one type's factory stores there is visible to the types after it. Returns the
     * ElementBcData of the last context, or of the initial one when there are no types.
     */
    private ElementGenerationContext.ElementBcData createElementsService(ElementGenerationContext context) {
        ElementGenerationContext elementGenerationContext = context;
        // The indicator is null when no progress is running on this thread, hence the guard below.
        // It only shows the name of the type being generated.
        ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();

        for (GenerationType<ElementGenerationContext> type : elementsToGenerate()) {

            if (indicator != null) {
                indicator.setText("Creating elements");
                indicator.setText2(type.type().name());
            }
            elementGenerationContext = new ElementGenerationContext(elementGenerationContext.module(),
                    elementGenerationContext.bcDialogCreationData(), elementGenerationContext.navigatablePsiElement(),
                    type,
                    elementGenerationContext.elementBcData(), elementGenerationContext.properties());
            createOrUpdateElement(elementGenerationContext);
        }
        return elementGenerationContext.elementBcData();
    }

    /**
     * Resolves the classes that already exist for this BC and stores them in elementBcData. An
     * existing concrete service that is not marked new is the source of truth: its DTO, entity,
     * meta and DAO are read from it. Otherwise each class is looked up by the names typed in the
     * dialog, and a null result means that class is still to be generated. Parent entity and
     * repository are resolved afterwards in both cases.
     */
    private void fillElementBcData(Module module,
            BcDialogCreationData data,
            ElementGenerationContext.ElementBcData elementBcData,
            Map<ResponseServiceType, List<ResponseServiceUtils.ResponseServiceData>> responseServiceDataMap) {
        Project project = module.getProject();
        JavaPsiFacade psiFacade = JavaPsiFacade.getInstance(project);
        // Matches only a service whose qualified name equals the dialog's service name exactly.
        // Null means no such response service was found.
        ResponseServiceUtils.ResponseServiceData responseServiceData =
                ResponseServiceUtils.getResponseServiceDataByClassName(project, module, data.serviceClzName(),
                        psClassData -> data.serviceClzName().equals(
                                psClassData.responseServicePsiClass().getQualifiedName()));

        // bc exist.
        GlobalSearchScope scope = GlobalSearchScope.projectScope(module.getProject());
        // Existing-service branch: the service must not be marked new, a matching response service
        // must exist, and its class must be concrete.
        if (!data.isNewService() && responseServiceData != null && !JavaUtil.isAbstractOrInterfaceClass(
                responseServiceData.responseServicePsiClass())) {
            Optional.of(responseServiceData)
                    .map(ResponseServiceUtils.ResponseServiceData::responseServicePsiClass)
                    .ifPresent(elementBcData::setServiceClz);
            // A service without a resolvable DTO, entity or meta class is rejected.
            // throwPlatformException never returns normally, so these fallback lambdas abort the
            // whole fill.
            Optional.of(responseServiceData)
                    .map(ResponseServiceUtils.ResponseServiceData::responseServiceDtoPsiClass)
                    .ifPresentOrElse(elementBcData::setDtoClz,
                            () -> throwPlatformException(elementBcData.serviceClz(), "Cannot find dto class from service: <a href = \"1\">"
                                    + elementBcData.serviceClz().getName() + "</a>")
                    );
            Optional.of(responseServiceData)
                    .map(ResponseServiceUtils.ResponseServiceData::responseServiceEntityPsiClass)
                    .ifPresentOrElse(elementBcData::setEntityClz,
                            () -> throwPlatformException(elementBcData.serviceClz(), "Cannot find entity class from service: <a href = \"1\">"
                                    + elementBcData.serviceClz().getName() + "</a>"));
            Optional.of(responseServiceData)
                    .map(ResponseServiceUtils.ResponseServiceData::responseServicePsiClass)
                    .flatMap(rsc -> ResponseServiceUtils.getResponseServiceMetaBuilderFromFieldOrConstructor(rsc,
                            project, module))
                    .ifPresentOrElse(elementBcData::setMetaClz,
                            () -> throwPlatformException(elementBcData.serviceClz(), "Cannot find meta class from service: <a href = \"1\">"
                                    + elementBcData.serviceClz().getName() + "</a>"));
            // A missing DAO is tolerated for every type except
            // ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE, where it is required.
            Optional.of(responseServiceData)
                    .map(ResponseServiceUtils.ResponseServiceData::responseServicePsiClass)
                    .flatMap(rsc -> ResponseServiceUtils.getAnySourceResponseServiceDAO(rsc, project, module))
                    .ifPresentOrElse(elementBcData::setDaoClz,
                            () -> {
                                if (elementBcData.serviceType()
                                        .equals(ResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE)) {
                                    throwPlatformException(elementBcData.serviceClz(), "Cannot find dao class from service: <a href = \"1\">"
                                            + elementBcData.serviceClz().getName() + "</a>");
                                }
                            });
            // Optional.map turns a null result of findRepoByEntity into empty, so setRepoClz is
            // called only with a found repository.
            Optional.of(responseServiceData)
                    .map(ResponseServiceUtils.ResponseServiceData::responseServiceEntityPsiClass)
                    .map(rsc -> RepositoryUtils.findRepoByEntity(rsc, module))
                    .ifPresent(elementBcData::setRepoClz);
            /*
             * Find Repo by entity
             * Find Dao by AnySource
             * Find Meta by MetaBuilder
             */
        } else {
            // New-service branch. An existing abstract class or interface under the requested name
            // is rejected before anything else.
            if (responseServiceData != null && JavaUtil.isAbstractOrInterfaceClass(
                    responseServiceData.responseServicePsiClass())) {
                throwPlatformException(responseServiceData.responseServicePsiClass(),
                        "Cannot create bc. Service with name: <a href=\"1\">" + responseServiceData.responseServicePsiClass().getName() + "</a> is abstract or interface");
            }
            // targetPackage is needed here only for the fallback repository package further down.
            String targetPackage = ResponseServiceUtils.findTargetPackage(module);
            // Meta and DAO names derive from the full service name. One trailing SERVICE postfix
            // is stripped, then the META postfix is appended for the meta, while the DAO name
            // keeps just the stripped name. A name without the SERVICE postfix is kept whole.
            String metaName = data.serviceClzName();
            String daoName = data.serviceClzName();
            if (metaName.endsWith(ElementPostfix.SERVICE.getName())) {
                metaName = metaName.substring(0, metaName.length() - ElementPostfix.SERVICE.getName().length());
            }
            metaName += ElementPostfix.META.getName();
            if (daoName.endsWith(ElementPostfix.SERVICE.getName())) {
                daoName = daoName.substring(0, daoName.length() - ElementPostfix.SERVICE.getName().length());
            }
            PsiClass serviceClass = JavaUtil.safetyFindClass(psiFacade, data.serviceClzName(), scope);
            // A class with the service name that was not recognised as a response service cannot
            // be reused, so generation stops.
            if (serviceClass != null && responseServiceData == null) {
                throwPlatformException(serviceClass,
                        "Cannot create bc. Service with name: <a href=\"1\">"
                                + serviceClass.getName() + "</a> already exists but either does not extend ResponseService or contains errors.");
            }
            // May be null, which means the service class will be generated.
            elementBcData.setServiceClz(serviceClass);
            PsiClass dtoClz = JavaUtil.safetyFindClass(psiFacade, data.dtoClzName(), scope);
            elementBcData.setDtoClz(dtoClz);
            PsiClass entityClz = null;
            if (dtoClz != null) {
                // A found DTO must extend DataResponseDTO. The entity, when derivable, then comes
                // from the DTO.
                if (ResponseServiceUtils.isDtoInheritsDataResponseDTOResponse(dtoClz, project, module)) {
                    entityClz = ResponseServiceUtils.getEntityByDto(dtoClz, module).orElse(null);
                } else {
                    throwPlatformException(dtoClz,
                            "Chosen DTO <a href=\"1\">" + dtoClz.getName() + "</a> not inherits DataResponseDTO </a>. Please inherits DataResponseDTO.");
                }
            }
            // Entity choice by type. For VERSION_AWARE_RESPONSE_SERVICE, the dialog's entity name
            // is used only if the DTO gave none. For ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE,
            // the DTO itself stands in as the entity, replacing any entity derived from it.
            // createCommonProperties sets IMPLICIT_CONSTRUCTOR for that type when the dialog's
            // entity and DTO names are equal.
            if (dtoClz != null) {
                if (entityClz == null
                        && ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE.equals(elementBcData.serviceType())) {
                    entityClz = JavaUtil.safetyFindClass(psiFacade, data.entityClzName(), scope);
                } else if (ResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE.equals(
                        elementBcData.serviceType())) {
                    entityClz = dtoClz;
                }
            }
            // Last fallback, also reached when no DTO exists yet: the entity is looked up by the
            // dialog's entity name.
            if (entityClz == null) {
                entityClz = JavaUtil.safetyFindClass(psiFacade, data.entityClzName(), scope);
            }

            /*
             * Check if is not VA entity.
             */
            if (entityClz != null && !ResponseServiceUtils.isEntityInheritsBaseEntity(entityClz, project,
                    module) && elementBcData.serviceType().equals(ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE)) {
                // Only version-aware services demand a BaseEntity subclass; other types accept any
                // entity class.
                throwPlatformException(entityClz,
                        "Chosen entity <a href=\"1\">" + entityClz.getName() + "</a> not inherits BaseEntity. Please inherits BaseEntity.");
            }
            elementBcData.setEntityClz(entityClz);
            // The repository is found by entity when one is known. Otherwise the expected FQN is
            // built in the module's repository package from the entity's simple name plus the
            // REPOSITORY postfix, with the first letter capitalized.
            PsiClass repoClz;
            if (entityClz != null) {
                repoClz = RepositoryUtils.findRepoByEntity(entityClz, module);
            } else {
                String repoPackage = ResponseServiceUtils.findRepoPackage(module, targetPackage);
                repoClz = JavaUtil.safetyFindClass(psiFacade,
                        repoPackage + "." + JavaUtil.capitalizeFirstLetter(
                                JavaNameUtils.getNameFromFQN(data.entityClzName()) + ElementPostfix.REPOSITORY.getName()), scope);
            }
            elementBcData.setRepoClz(repoClz);
            // Meta and DAO are looked up by the names derived above. Null means they are still to
            // be generated.
            elementBcData.setMetaClz(JavaUtil.safetyFindClass(psiFacade, metaName, scope));
            elementBcData.setDaoClz(JavaUtil.safetyFindClass(psiFacade, daoName, scope));
        }
        // Runs after either branch. The qualified names of the parent entity and repository come
        // from the parent BC's service. They are then resolved again through safetyFindClass in
        // the same project scope used above.
        if (data.parentBcName() != null) {
            String parentEntityFQN = null;
            String parentRepoFQN = null;
            ResponseServiceUtils.ResponseServiceData parentResponseServiceData =
                    ResponseServiceUtils.getResponseServiceDataByBc(module.getProject(), module, data.parentBcName());
            parentEntityFQN = Optional.ofNullable(parentResponseServiceData)
                    .map(ResponseServiceUtils.ResponseServiceData::responseServiceEntityPsiClass)
                    .map(PsiClass::getQualifiedName)
                    .orElse(null);
            // The parent repository is searched only when the parent service has an entity with a
            // name.
            if (parentResponseServiceData != null && Optional
                    .ofNullable(parentResponseServiceData.responseServiceEntityPsiClass())
                    .map(PsiNamedElement::getName).isPresent()) {
                PsiClass parentRepo =
                        RepositoryUtils.findRepoByEntity(parentResponseServiceData.responseServiceEntityPsiClass(),
                                module);
                parentRepoFQN = Optional.ofNullable(parentRepo)
                        .map(PsiClass::getQualifiedName)
                        .orElse(null);
            }
            elementBcData.setParentEntityClz(JavaUtil.safetyFindClass(psiFacade, parentEntityFQN, scope));
            elementBcData.setParentRepoClz(JavaUtil.safetyFindClass(psiFacade, parentRepoFQN, scope));
        }
        // Copied from the dialog whichever branch ran.
        elementBcData.setNewService(data.isNewService());
    }

    /**
     * Always throws and never returns normally; the void return lets it serve as an Optional
     * fallback. The message is shown as INFO with a warning icon. element must be non-null, since
     * its project and navigation target are read from it.
     */
    public void throwPlatformException(PsiElement element, String content) {
        throw new PlatformValidationException(content, JavaUtil.getNavigatableElement(element), null, element.getProject(),
                MessageType.INFO, AllIcons.General.Warning);
    }

    /**
     * Same as the two-argument form, with e attached as the cause.
     */
    public void throwPlatformException(PsiElement element, String content, Exception e) {
        throw new PlatformValidationException(content, JavaUtil.getNavigatableElement(element), e, element.getProject(),
                MessageType.INFO, AllIcons.General.Warning);
    }

    /**
     * Builds the string template values shared by every generated element, keyed by
     * TemplateProperties names. Values come from the dialog input and from module-level lookups.
     * Parent keys are added only when a parent BC is named, and which ones depend on whether that
     * parent's service is found.
     */
    public Properties createCommonProperties(Module module, BcDialogCreationData bcDialogCreationData, Map<ResponseServiceType,
            List<ResponseServiceUtils.ResponseServiceData>> responseServiceData, NavigatablePsiElement navigatablePsiElement) {
        Properties properties = new Properties();
        ResponseServiceType responseServiceType = bcDialogCreationData.serviceType();
        String platformRootPackageWithoutDot = Cache.getPlatformRootPackageWithoutDot(module.getProject(), module);
        String targetPackage = ResponseServiceUtils.findTargetPackage(module);
        Boolean isRepository = RepositoryUtils.isContainRepository(module);
        properties.setProperty(TemplateProperties.PLATFORM_PACKAGE_NAME.name(),
                platformRootPackageWithoutDot);
        properties.setProperty(TemplateProperties.PACKAGE_NAME.name(),
                targetPackage);
        properties.setProperty(TemplateProperties.PERSISTENCE_PACKAGE_NAME.name(),
                Cache.getPersistenceVersionWithoutDot(module.getProject(), module)
        );
        // OLD_API is the negation of isNewApi, stored as "true" or "false".
        properties.setProperty(TemplateProperties.OLD_API.name(),
                String.valueOf(!ResponseServiceUtils.isNewApi(module.getProject(), module)));
        // ENTITY_PACKAGE is written only for version-aware services; other types get no such key.
        if (ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE.equals(responseServiceType)) {
            properties.setProperty(TemplateProperties.ENTITY_PACKAGE.name(),
                    JavaNameUtils.getPackageFromFQN(bcDialogCreationData.entityClzName())
            );
        }
        // Default false, overridden for any-source services. If entity and DTO names are equal,
        // for example both com.x.OrderDTO, the value becomes "true".
        properties.setProperty(TemplateProperties.IMPLICIT_CONSTRUCTOR.name(), String.valueOf(false));
        if (ResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE.equals(responseServiceType)) {
            properties.setProperty(TemplateProperties.IMPLICIT_CONSTRUCTOR.name(),
                    String.valueOf(bcDialogCreationData.entityClzName().equals(bcDialogCreationData.dtoClzName()))
            );
        }
        properties.setProperty(TemplateProperties.REPO_PACKAGE.name(),
                ResponseServiceUtils.findRepoPackage(module, targetPackage)
        );
        properties.setProperty(TemplateProperties.DTO_PACKAGE.name(),
                JavaNameUtils.getPackageFromFQN(bcDialogCreationData.dtoClzName())
        );
        // Service, meta and DAO templates all take the service's package, so the three classes
        // land side by side.
        properties.setProperty(TemplateProperties.SERVICE_PACKAGE.name(),
                JavaNameUtils.getPackageFromFQN(bcDialogCreationData.serviceClzName())
        );
        properties.setProperty(TemplateProperties.META_PACKAGE.name(),
                JavaNameUtils.getPackageFromFQN(bcDialogCreationData.serviceClzName())
        );
        properties.setProperty(TemplateProperties.DAO_PACKAGE.name(),
                JavaNameUtils.getPackageFromFQN(bcDialogCreationData.serviceClzName())
        );
        properties.setProperty(TemplateProperties.BC_NAME.name(), bcDialogCreationData.bcName());
        properties.setProperty(TemplateProperties.BC_CLASS_FQN.name(), bcDialogCreationData.bcEnumHolder());
        // This is true for any root package other than "org.quanolin". JPA_DAO_FQN is built from the
        // same root, so "org.quanolin" gives "org.quanolin.model.core.dao.JpaDao".
        properties.setProperty(TemplateProperties.IS_OLD_PLATFORM.name(),
                String.valueOf(!platformRootPackageWithoutDot.equals("org.quanolin")));
        properties.setProperty(TemplateProperties.JPA_DAO_FQN.name(),
                platformRootPackageWithoutDot + ".model.core.dao.JpaDao");
        properties.setProperty(TemplateProperties.IS_PERSISTENCE_REPOSITORY.name(), String.valueOf(isRepository));
        // Set regardless of service type or isRepository: the entity's simple name plus the
        // REPOSITORY postfix, with the first letter capitalized.
        properties.setProperty(TemplateProperties.REPO_NAME.name(),
                JavaUtil.capitalizeFirstLetter(
                        JavaNameUtils.getNameFromFQN(bcDialogCreationData.entityClzName())
                                + ElementPostfix.REPOSITORY.getName()));
        properties.setProperty(TemplateProperties.IS_META_SORT_ENABLED.name(),
                String.valueOf(ResponseServiceUtils.isMetaAvailableSort(module.getProject(), module)));
        // The parent service is looked up by BC name. PARENT_VERSION_AWARE_CLASS is false when
        // that service is missing.
        if (bcDialogCreationData.parentBcName() != null) {
            ResponseServiceUtils.ResponseServiceData parentResponseServiceData =
                    ResponseServiceUtils.getResponseServiceDataByBc(module.getProject(), module, bcDialogCreationData.parentBcName());
            properties.setProperty(
                    TemplateProperties.PARENT_VERSION_AWARE_CLASS.name(),
                    String.valueOf(Optional.ofNullable(parentResponseServiceData)
                                    .map(ResponseServiceUtils.ResponseServiceData::responseServicePsiClass)
                                    .map(psc -> ResponseServiceUtils.isVersionAwareResponseService(psc,
                                            module.getProject(),
                                            module))
                                    .orElse(false))
            );

            // Throws for a version-aware child whose parent service is neither version-aware nor
            // any-source.
            checkSupportGenerateParentUpdate(responseServiceType, Optional.ofNullable(parentResponseServiceData)
                            .map(ResponseServiceUtils.ResponseServiceData::responseServicePsiClass)
                            .orElse(null),
                    navigatablePsiElement,
                    module);

            // With a parent service found, names come from its entity. Without one, the else
            // branch derives them from this BC's own name.
            if (parentResponseServiceData != null) {
                if (Optional.ofNullable(parentResponseServiceData.responseServiceEntityPsiClass())
                        .map(PsiNamedElement::getName).isPresent()) {
                    PsiClass parentEntity =
                            Optional.of(parentResponseServiceData.responseServiceEntityPsiClass()).orElse(null);

                    // The parent repository is searched in the module that holds the parent
                    // entity, which may differ from the current module.
                    PsiClass parentRepo =
                            RepositoryUtils.findRepoByEntity(parentResponseServiceData.responseServiceEntityPsiClass(),
                                    ModuleUtilCore.findModuleForPsiElement(parentEntity));

                    // Repository keys are written only when the module uses repositories and the
                    // service is version-aware. An existing parent repository supplies its FQN and
                    // its decapitalized name as the variable name.
                    if (isRepository && ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE.equals(responseServiceType) &&
                            parentRepo != null && parentRepo.getName() != null) {
                        properties.setProperty(TemplateProperties.PARENT_REPO_FQN.name(), parentRepo.getQualifiedName());
                        properties.setProperty(TemplateProperties.PARENT_REPO_NAME_VAR.name(),
                                JavaUtil.deCapitalizeFirstLetter(parentRepo.getName()));
                    }

                    // No parent repository yet: its variable name, class name and FQN are
                    // synthesized from the entity name plus the REPOSITORY postfix, in the current
                    // module's repository package.
                    if (isRepository && ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE.equals(responseServiceType) &&
                            parentRepo == null) {
                        properties.setProperty(TemplateProperties.PARENT_REPO_NAME_VAR.name(),
                                JavaUtil.deCapitalizeFirstLetter(
                                        parentResponseServiceData.responseServiceEntityPsiClass().getName() +
                                                ElementPostfix.REPOSITORY.getName()));
                        properties.setProperty(
                                TemplateProperties.PARENT_REPO_NAME.name(),
                                JavaUtil.capitalizeFirstLetter(parentEntity.getName()) + ElementPostfix.REPOSITORY.getName());
                        properties.setProperty(
                                TemplateProperties.PARENT_REPO_FQN.name(),
                                ResponseServiceUtils.findRepoPackage(module, targetPackage) + "." + parentEntity
                                        .getName() + ElementPostfix.REPOSITORY.getName());
                    }
                    // The raw simple name goes in first. When the name is non-null, it is replaced
                    // below by its decapitalized form, so Order becomes order.
                    properties.setProperty(TemplateProperties.PARENT_ENTITY_NAME.name(), parentEntity.getName());
                    if (parentEntity.getName() != null) {
                        // The table key is the upper snake case of the entity's simple name.
                        properties.setProperty(TemplateProperties.PARENT_ENTITY_TABLE.name(),
                                JavaUtil.toUpperSnakeCase(
                                        parentEntity.getName()
                                )
                        );

                        properties.setProperty(
                                TemplateProperties.PARENT_ENTITY_FQN.name(),
                                Optional.of(parentEntity).map(PsiClass::getQualifiedName).orElse(null));
                        Optional.of(parentEntity)
                                .map(PsiQualifiedNamedElement::getName)
                                .map(JavaUtil::deCapitalizeFirstLetter)
                                .ifPresent(name -> properties.setProperty(TemplateProperties.PARENT_ENTITY_NAME.name(),
                                        name));
                        // Accessor names use the capitalized entity name, so Order gives setOrder
                        // and getOrder.
                        properties.setProperty(
                                TemplateProperties.SETTER_PARENT_ENTITY.name(),
                                "set" + JavaUtil.capitalizeFirstLetter(parentEntity.getName())
                        );

                        properties.setProperty(
                                TemplateProperties.GETTER_PARENT_ENTITY.name(),
                                "get" + JavaUtil.capitalizeFirstLetter(parentEntity.getName())
                        );
                    }
                }
            } else {
                // No parent service found: the entity name, setter and getter are derived from
                // this BC's bcName via convertToCamelCase. The setter and getter read the value
                // stored just before, so this order must be kept.
                Optional.of(bcDialogCreationData.bcName())
                        .map(JavaNameUtils::convertToCamelCase).ifPresent(
                                name -> properties.setProperty(TemplateProperties.PARENT_ENTITY_NAME.name(),
                                        name));
                properties.setProperty(
                        TemplateProperties.SETTER_PARENT_ENTITY.name(),
                        "set" +
                                JavaUtil.capitalizeFirstLetter(
                                        properties.getProperty(TemplateProperties.PARENT_ENTITY_NAME.name())
                                )
                );

                properties.setProperty(
                        TemplateProperties.GETTER_PARENT_ENTITY.name(),
                        "get" +
                                JavaUtil.capitalizeFirstLetter(
                                        properties.getProperty(TemplateProperties.PARENT_ENTITY_NAME.name())
                                )
                );
            }
        }
        return properties;
    }


    /**
     * Needs read access, as createElements provides, because it queries PSI and indexes.
     * fillElementBcData runs before createCommonProperties, so an invalid service, DTO or entity
     * stops the process before any properties are built. The returned context has a null
     * generation type; createElementsService sets a type for each step.
     */
    public ElementGenerationContext createElementGenerationContext(Module module,
            BcDialogCreationData data,
            NavigatablePsiElement navigatablePsiElement) {
        Map<ResponseServiceType, List<ResponseServiceUtils.ResponseServiceData>> responseServiceData =
                ResponseServiceUtils.collectServicesToMapByResponseType(module);
        ElementGenerationContext.ElementBcData elementBcData =
                new ElementGenerationContext.ElementBcData()
                        .setServiceType(data.serviceType())
                        .setBcEnumName(data.bcName())
                        .setParentBcEnum(data.parentBcName());
        fillElementBcData(module, data, elementBcData, responseServiceData);
        return new ElementGenerationContext(module, data, navigatablePsiElement, null, elementBcData,
                createCommonProperties(module, data, responseServiceData, navigatablePsiElement)
        );
    }

    /**
     * A null factory means the type produces nothing. Otherwise an element already recorded for
     * this type is updated, and a missing one is generated. A non-null result is recorded through
     * setterElement.
     */
    private ElementGenerationContext createOrUpdateElement(ElementGenerationContext elementGenerationContext) {

        ServicePsiElementGenerator<ElementGenerationContext> factory =
                elementGenerationContext.type().factory();
        if (factory == null) {
            return elementGenerationContext;
        }
        if (factory.isApplicable(elementGenerationContext)) {
            Function<ElementGenerationContext, PsiElement> operation =
                    factory.getterElement(elementGenerationContext) == null ?
                            factory::generateElement : factory::updateElement;
            PsiElement createdElement =
                    performOperation(factory, elementGenerationContext, operation);
            if (createdElement != null) {
                factory.setterElement(elementGenerationContext, createdElement);
            }
        }
        return elementGenerationContext;
    }

    /**
     * Called from inside the write command. The nested read action refreshes the common and custom
     * properties on the same context object it returns. isApplicable is then asked again on the
     * refreshed context before the operation runs. Null means nothing was created.
     */
    private PsiElement performOperation(ServicePsiElementGenerator<ElementGenerationContext> factory,
            ElementGenerationContext elementGenerationContext,
            Function<ElementGenerationContext, PsiElement> operation) {
        ElementGenerationContext context = ApplicationManager.getApplication().runReadAction(
                (Computable<ElementGenerationContext>) () -> {
                    factory.updateCommonPropertyContext(elementGenerationContext);
                    factory.setCustomProperties(elementGenerationContext);
                    return elementGenerationContext;
                }
        );
        if (factory.isApplicable(context)) {
            return operation.apply(context);
        }
        return null;
    }

    /**
     * Parent support holds when the parent class is a version-aware service implementation or an
     * any-source version-aware service. Only a VERSION_AWARE_RESPONSE_SERVICE child is rejected
     * when support is missing; other types just get false.
     */
    private boolean checkSupportGenerateParentUpdate(ResponseServiceType serviceType,
            PsiClass serviceClass,
            PsiElement element,
            Module module) {
        boolean isSupportParentUpdate =
                ResponseServiceUtils.isVersionAwareResponseServiceImplFromServiceClass(serviceClass,
                        element.getProject(), module) ||
                ResponseServiceUtils.isAnySourceVersionAwareResponseService(serviceClass, element.getProject(), module);
        if (!isSupportParentUpdate && ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE.equals(serviceType)) {
            throwPlatformException(element,
                    "Parents bc must be inherited from VersionAwareResponseService or AnySourceVersionAwareResponseService");
        }
        return isSupportParentUpdate;
    }
}
