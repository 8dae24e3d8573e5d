/*
 * Parses Velocity template source into Template objects and keeps them in a static map keyed by
 * the full source text. Repeated calls with the same text reuse one parsed template. All templates
 * share the singleton Velocity runtime, which the static block sets to strict reference mode.
 */
package com.rennero.smart.api.cache;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.velocity.Template;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.RuntimeSingleton;
import org.apache.velocity.runtime.parser.ParseException;
import org.apache.velocity.runtime.parser.node.SimpleNode;

public class TemplateCache {
    private static final Logger                    logger                         = Logger.getLogger(TemplateCache.class.getName());
    /**
     * Keyed by the whole template text, so two strings that differ in any character are parsed and
     * stored separately.
     */
    private static final Map<String, Template>     templateMap                    = new HashMap<String, Template>();

    private static final RuntimeServices           runtimeServices                = RuntimeSingleton.getRuntimeServices();
    static {
        // In strict mode, Velocity raises an error for an undefined reference instead of rendering
        // it literally.
        runtimeServices.setProperty("runtime.references.strict", "true");
        runtimeServices.setProperty("runtime.log.logsystem.log4j.logger", logger.getName());
    }

    /**
     * On a miss this parses through add and then reads the new entry back. A ParseException from
     * add leaves the map unchanged.
     */
    public static Template get(String templateText) throws ParseException {
        if (templateMap.get(templateText) != null) {
            return templateMap.get(templateText);
        }
        TemplateCache.add(templateText);
        return templateMap.get(templateText);
    }

    public static void add(String templateText) throws ParseException {
        StringReader reader = new StringReader(templateText);
        // A random UUID is used as the template name, so each parse gets a distinct name even when
        // the text is the same.
        SimpleNode node = runtimeServices.parse(reader, UUID.randomUUID().toString());
        Template template = new Template();
        template.setRuntimeServices(runtimeServices);
        template.setData(node);
        // setData must run before initDocument, because initDocument initialises the node tree set
        // here.
        template.initDocument();
        template.setEncoding("UTF-8");
        templateMap.put(templateText, template);
    }
}
