/** Stand-in for Jira's BeanBuilderFactory (API type; only the members the plug-ins call). */
package com.atlassian.jira.rest.v2.issue.builder;

import com.atlassian.jira.rest.v2.issue.IncludedFields;
import com.atlassian.jira.rest.v2.issue.IssueBeanBuilder2;

import javax.ws.rs.core.UriBuilder;

public interface BeanBuilderFactory
{
    /**
     * A builder of issue beans.
     *
     * @param expand     comma-separated expansions, e.g. {@code schema,names}
     * @param uriBuilder the base of the REST API, for the beans' {@code self} links
     */
    IssueBeanBuilder2 newIssueBeanBuilder2(IncludedFields fieldsToInclude, String expand, UriBuilder uriBuilder);
}
