// Stand-in for IntelliJ IDEA: the compiler settings, holding the annotation processing profiles, written from the plugin's calls.
package com.intellij.compiler;

import com.intellij.openapi.module.Module;
import org.jetbrains.jps.model.java.compiler.ProcessorConfigProfile;

import java.util.HashMap;
import java.util.Map;

public class CompilerConfigurationImpl extends CompilerConfiguration {
    private final Profile defaultProfile = new Profile("Default");
    private final Map<Module, Profile> moduleProfiles = new HashMap<>();

    /** The profile used by every module that has none of its own. */
    public ProcessorConfigProfile getDefaultProcessorProfile() {
        return defaultProfile;
    }

    @Override
    public ProcessorConfigProfile getAnnotationProcessingConfiguration(Module module) {
        Profile own = moduleProfiles.get(module);
        return own != null ? own : defaultProfile;
    }

    /** Gives the module its own profile (starting from the default's state). */
    public ProcessorConfigProfile addModuleProcessorProfile(Module module) {
        Profile p = new Profile(module.getName());
        p.setEnabled(defaultProfile.isEnabled());
        moduleProfiles.put(module, p);
        return p;
    }

    /** Folder (relative to the content root) where processors write generated sources. */
    public String getGeneratedSourcesDirectoryName(Module module, boolean forTests) {
        Profile p = (Profile) getAnnotationProcessingConfiguration(module);
        return forTests ? p.testDir : p.mainDir;
    }

    static final class Profile implements ProcessorConfigProfile {
        final String name;
        boolean enabled;
        String mainDir = "target/generated-sources/annotations";
        String testDir = "target/generated-test-sources/test-annotations";

        Profile(String name) {
            this.name = name;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return "ProcessorConfigProfile(" + name + ", enabled=" + enabled + ")";
        }
    }
}
