/** Stand-in for OSWorkflow's ActionDescriptor (API type; only the members the plug-ins call). */
package com.opensymphony.workflow.loader;

/** A workflow transition. */
public interface ActionDescriptor
{
    int getId();

    String getName();
}
