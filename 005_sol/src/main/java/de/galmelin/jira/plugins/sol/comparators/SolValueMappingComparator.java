/*
 * Orders value mappings by field, then by source value, with blank or null values sorting first
 * and non-blank ones compared case-sensitively by String.compareTo.
 */
package de.galmelin.jira.plugins.sol.comparators;

import de.galmelin.jira.plugins.sol.ao.SolValueMapping;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public class SolValueMappingComparator implements Comparator<SolValueMapping> {

    @Override
    public int compare(SolValueMapping valueMapping1, SolValueMapping valueMapping2) {
        // Example: (status, open) and (status, closed) tie on field, so the source value decides
        // and "closed" sorts first.
        Integer result = compareInternal(valueMapping1.getField(), valueMapping2.getField());
        if (result == 0) {
            result = compareInternal(valueMapping1.getSourceValue(), valueMapping2.getSourceValue());
        }
        return result;
    }

    private Integer compareInternal(String value1, String value2) {
        // A blank or null value sorts first; two of them are equal.
        if (StringUtils.isNotBlank(value1)) {
            return StringUtils.isNotBlank(value2) ? value1.compareTo(value2) : 1;
        } else {
            return StringUtils.isNotBlank(value2) ? -1 : 0;
        }
    }
}
