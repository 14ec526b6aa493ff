/** Stand-in for the Atlassian web-resource manager's PageBuilderService (API type; only the members the plug-ins call). */
package com.atlassian.webresource.api.assembler;

public interface PageBuilderService
{
    /** The assembler of the page being rendered for the current request. */
    WebResourceAssembler assembler();
}
