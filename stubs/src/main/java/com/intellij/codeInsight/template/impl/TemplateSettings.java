// Stand-in for IntelliJ IDEA: holds the live templates (from plugin.xml's defaultLiveTemplates files and added ones), written from the plugin's calls.
package com.intellij.codeInsight.template.impl;

import com.intellij.openapi.application.ApplicationManager;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TemplateSettings {
    private final List<TemplateImpl> templates = new CopyOnWriteArrayList<>();

    public static TemplateSettings getInstance() {
        return ApplicationManager.getApplication().getService(TemplateSettings.class);
    }

    public List<TemplateImpl> getTemplatesAsList() {
        return new ArrayList<>(templates);
    }

    public List<TemplateImpl> getTemplates(String key) {
        List<TemplateImpl> result = new ArrayList<>();
        for (TemplateImpl t : templates) {
            if (t.getKey().equals(key)) result.add(t);
        }
        return result;
    }

    public @Nullable TemplateImpl getTemplate(String key, String group) {
        for (TemplateImpl t : templates) {
            if (t.getKey().equals(key) && (group == null || group.equals(t.getGroupName()))) return t;
        }
        return null;
    }

    /** Adds a template, replacing one with the same key and group. */
    public void addTemplate(TemplateImpl template) {
        TemplateImpl old = getTemplate(template.getKey(), template.getGroupName());
        if (old != null) templates.remove(old);
        templates.add(template);
    }

    public void removeTemplate(TemplateImpl template) {
        templates.remove(template);
    }

    /**
     * Loads a live-templates resource as plugin.xml's {@code <defaultLiveTemplates file="/liveTemplates/X.xml"/>} names it
     * (a leading slash is allowed; ".xml" is added when missing). Returns the templates read.
     */
    public List<TemplateImpl> loadDefaultLiveTemplates(String resourcePath, ClassLoader loader) throws Exception {
        String path = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
        if (!path.endsWith(".xml")) path = path + ".xml";
        if (loader == null) loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) throw new java.io.FileNotFoundException("live templates resource not found: " + path);
            return loadTemplates(in);
        }
    }

    /** Reads a {@code <templateSet group="...">} document and adds its templates. */
    public List<TemplateImpl> loadTemplates(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Document doc = f.newDocumentBuilder().parse(in);
        Element root = doc.getDocumentElement();
        String group = root.getAttribute("group");
        List<TemplateImpl> read = new ArrayList<>();
        for (Element te : children(root, "template")) {
            // This stub does not read the deactivated attribute of a template, unlike IntelliJ
            // IDEA, which reads it.
            TemplateImpl t = new TemplateImpl(te.getAttribute("name"), te.getAttribute("value"), group);
            if (te.hasAttribute("description")) t.setDescription(te.getAttribute("description"));
            t.setToReformat(Boolean.parseBoolean(te.getAttribute("toReformat")));
            if (te.hasAttribute("toShortenFQNames")) t.setToShortenLongNames(Boolean.parseBoolean(te.getAttribute("toShortenFQNames")));
            for (Element ve : children(te, "variable")) {
                t.addVariable(new Variable(ve.getAttribute("name"), ve.getAttribute("expression"),
                        ve.getAttribute("defaultValue"), !"false".equals(ve.getAttribute("alwaysStopAt"))));
            }
            for (Element ce : children(te, "context")) {
                for (Element oe : children(ce, "option")) {
                    t.getTemplateContext().setEnabled(oe.getAttribute("name"), Boolean.parseBoolean(oe.getAttribute("value")));
                }
            }
            addTemplate(t);
            read.add(t);
        }
        return read;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && tag.equals(((Element) n).getTagName())) result.add((Element) n);
        }
        return result;
    }
}
