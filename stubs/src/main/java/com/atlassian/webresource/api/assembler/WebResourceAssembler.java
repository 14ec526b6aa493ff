/** Stand-in for the Atlassian web-resource manager's WebResourceAssembler (API type; only the members the plug-ins call). */
package com.atlassian.webresource.api.assembler;

public interface WebResourceAssembler
{
    RequiredResources resources();
}
