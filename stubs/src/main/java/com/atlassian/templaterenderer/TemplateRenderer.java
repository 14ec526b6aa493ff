/** Stand-in for the Atlassian template renderer's TemplateRenderer (API type; only the members the plug-ins call). */
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer
{
    /** Renders the template at {@code templateName} (a class-path resource) with {@code context} to {@code writer}. */
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;

    /** Renders the template text {@code fragment} with {@code context}. */
    String renderFragment(String fragment, Map<String, Object> context);
}
