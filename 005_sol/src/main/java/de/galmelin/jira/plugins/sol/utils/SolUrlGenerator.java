/*
 * Builds action descriptors for the plugin's REST resource: each public method returns a
 * one-element list holding a map with a title, an HTTP method and a source URL. The title is a
 * fixed prefix plus the given title, and the URL is the Jira base URL, the plugin's REST root, a
 * fixed object path and the key appended as it is. Save and Do actions share the same PUT form URL
 * and differ only in their title prefix.
 */
package de.galmelin.jira.plugins.sol.utils;

import com.atlassian.jira.component.ComponentAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SolUrlGenerator {

    private static final String GET_PREFIX = "Get ";
    private static final String SAVE_PREFIX = "Save ";
    private static final String DO_PREFIX = "Do ";

    private SolUrlGenerator() {
    }

    /**
     * The key is appended right after the path, so it must bring its own leading slash: key "/A-1"
     * gives ".../aob/object/detail/attributevalues/A-1", while key "A-1" fuses into
     * ".../attributevaluesA-1".
     */
    public static List<Map<String, String>> getObjectDetailAttributeActions(String title, String key) {
        List<Map<String, String>> actionList = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        map.put(SolConstants.Attribute.TITLE, GET_PREFIX + title);
        map.put(SolConstants.Attribute.METHOD, "POST");
        map.put(SolConstants.Attribute.SOURCE, SolUrlGenerator.getSolRestUrl("/aob/object/detail/attributevalues" + key));
        actionList.add(map);
        return actionList;
    }

    /**
     * Same shape as the attribute-values action, with a POST to the object detail path.
     */
    public static List<Map<String, String>> getObjectDetailActions(String title, String key) {
        List<Map<String, String>> actionList = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        map.put(SolConstants.Attribute.TITLE, GET_PREFIX + title);
        map.put(SolConstants.Attribute.METHOD, "POST");
        map.put(SolConstants.Attribute.SOURCE, SolUrlGenerator.getSolRestUrl("/aob/object/detail" + key));
        actionList.add(map);
        return actionList;
    }

    /**
     * Title becomes "Save " plus the given title, sent as a PUT to the object form path.
     */
    public static List<Map<String, String>> getObjectSaveActions(String title, String key) {
        List<Map<String, String>> actionList = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        map.put(SolConstants.Attribute.TITLE, SAVE_PREFIX + title);
        map.put(SolConstants.Attribute.METHOD, "PUT");
        map.put(SolConstants.Attribute.SOURCE, SolUrlGenerator.getSolRestUrl("/aob/object/form" + key));
        actionList.add(map);
        return actionList;
    }

    /**
     * Produces the same method and URL as getObjectSaveActions; only the "Do " title prefix tells
     * the two actions apart.
     */
    public static List<Map<String, String>> getObjectDoActions(String title, String key) {
        List<Map<String, String>> actionList = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        map.put(SolConstants.Attribute.TITLE, DO_PREFIX + title);
        map.put(SolConstants.Attribute.METHOD, "PUT");
        map.put(SolConstants.Attribute.SOURCE, SolUrlGenerator.getSolRestUrl("/aob/object/form" + key));
        actionList.add(map);
        return actionList;
    }

    private static String getSolRestUrl(String path) {
        StringBuilder builder = new StringBuilder();

        // The base URL is read from Jira's application properties on every call, so a changed base
        // URL applies to the next generated action.
        builder.append(ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
        builder.append("/rest/cwx-sol-rest/latest/sol");

        // A blank path, or one without a leading slash, is dropped and the bare REST root is
        // returned; the paths passed in by this class all begin with a slash, so they are kept.
        if (StringUtils.isNotBlank(path) && StringUtils.startsWith(path, SolConstants.SLASH)) {
            builder.append(path);
        }

        return builder.toString();
    }
}
