/*
 * Lists the keys for template generation; callers use each constant's name() as the key in a
 * Properties object, as in ENTITY_FQN.name(), so renaming a constant changes the key the templates
 * read.
 */
package org.quanolin.intellij.community.wigdet.bc.service;

/**
 * Velocity properties for generation bc based on templates
 */
public enum TemplateProperties {

    PACKAGE_NAME,
    PLATFORM_PACKAGE_NAME,
    ENTITY_FQN,
    PARENT_BC,
    PARENT_BC_FQN,
    PARENT_ENTITY_FQN,
    TABLE_NAME,
    ENTITY_NAME,
    PARENT_ENTITY_NAME,
    PARENT_ID,
    PARENT_ENTITY_TABLE,
    ENTITY_PACKAGE,
    SETTER_PARENT_ENTITY,
    GETTER_PARENT_ENTITY,
    PERSISTENCE_PACKAGE_NAME,
    DTO_PACKAGE,
    DTO_FQN,
    DTO_NAME,
    IMPLICIT_CONSTRUCTOR,
    DAO_PACKAGE,
    DAO_NAME,
    DAO_FQN,
    SERVICE_PACKAGE,
    SERVICE_NAME,
    META_NAME,
    META_FQN,
    META_PACKAGE,
    REPO_NAME,
    REPO_FQN,
    REPO_NAME_VAR,
    REPO_PACKAGE,
    IS_OLD_PLATFORM,
    JPA_DAO_FQN,
    PARENT_REPO_NAME,
    PARENT_REPO_FQN,
    PARENT_REPO_NAME_VAR,
    OLD_API,
    /**
     * createFromTemplate reads FILE_NAME and FILE_TEMPLATE_NAME to name the new file and pick its
     * template.
     */
    FILE_NAME,
    FILE_TEMPLATE_NAME,
    PARENT_VERSION_AWARE_CLASS,
    BC_NAME,
    BC_CLASS_FQN,
    PLATFORM_CONTROLLER_NAME,
    IS_PERSISTENCE_REPOSITORY,
    IS_META_SORT_ENABLED

}
