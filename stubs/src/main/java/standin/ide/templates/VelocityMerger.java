// Stand-in for IntelliJ IDEA: merges file template text with its variables using Apache Velocity, as the IDE does (#parse reads fileTemplates/includes/).
package standin.ide.templates;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.util.ExtProperties;
import standin.ide.services.TemplateServices;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class VelocityMerger {
    private static VelocityEngine engine;

    private VelocityMerger() {
    }

    private static synchronized VelocityEngine engine() {
        if (engine == null) {
            VelocityEngine e = new VelocityEngine();
            e.setProperty("resource.loaders", "ide");
            e.setProperty("resource.loader.ide.instance", new IncludesLoader());
            e.setProperty("space.gobbling", "bc");
            e.setProperty("runtime.strict_mode.enable", "false");
            e.init();
            engine = e;
        }
        return engine;
    }

    /** The template text with ${VAR} references and directives evaluated; unknown references stay as written. */
    public static String merge(String templateText, Map<String, ?> attributes) {
        VelocityContext ctx = new VelocityContext();
        for (Map.Entry<String, ?> e : attributes.entrySet()) {
            if (e.getValue() != null) ctx.put(e.getKey(), e.getValue());
        }
        StringWriter out = new StringWriter();
        engine().evaluate(ctx, out, "FileTemplate", templateText);
        return out.toString();
    }

    /** Reads #parse("Name.ext") from fileTemplates/includes/Name.ext.ft. */
    static final class IncludesLoader extends ResourceLoader {
        @Override
        public void init(ExtProperties configuration) {
        }

        @Override
        public Reader getResourceReader(String source, String encoding) throws ResourceNotFoundException {
            // Includes come only from classpath resources found through TemplateServices. In
            // IntelliJ, #parse resolves through the project's file template manager, which also
            // sees user-edited includes.
            String path = "fileTemplates/includes/" + source + (source.endsWith(".ft") ? "" : ".ft");
            for (ClassLoader loader : TemplateServices.resourceLoaders()) {
                InputStream in = loader.getResourceAsStream(path);
                if (in != null) return new InputStreamReader(in, StandardCharsets.UTF_8);
            }
            throw new ResourceNotFoundException("file template include not found: " + path);
        }

        @Override
        public boolean isSourceModified(Resource resource) {
            return false;
        }

        @Override
        public long getLastModified(Resource resource) {
            return 0;
        }
    }
}
