/** Stand-in for OfBiz entity engine's GenericEntityException (API type; only the members the plug-ins call). */
package org.ofbiz.core.entity;

public class GenericEntityException extends Exception
{
    private static final long serialVersionUID = 1L;
}
