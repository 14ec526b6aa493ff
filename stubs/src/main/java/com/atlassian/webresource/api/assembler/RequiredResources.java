/** Stand-in for the Atlassian web-resource manager's RequiredResources (API type; only the members the plug-ins call). */
package com.atlassian.webresource.api.assembler;

public interface RequiredResources
{
    /** Requires the JS/CSS of the web-resource modules in the given context for the page being rendered. */
    RequiredResources requireContext(String context);
}
