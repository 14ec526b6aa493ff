/*
 * Orders mapping entries by interface id, then by local id, with blank or null values sorting
 * first and non-blank ones compared case-sensitively by String.compareTo.
 */
package de.galmelin.jira.plugins.sol.comparators;

import de.galmelin.jira.plugins.sol.ao.SolMappingEntry;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public class SolMappingEntryComparator implements Comparator<SolMappingEntry> {

    @Override
    public int compare(SolMappingEntry mappingEntry1, SolMappingEntry mappingEntry2) {
        // Example: entries (I1, L2) and (I1, L1) tie on interface id, so local id decides and the
        // second sorts first.
        Integer result = compareInternal(mappingEntry1.getInterfaceId(), mappingEntry2.getInterfaceId());
        if (result == 0) {
            result = compareInternal(mappingEntry1.getLocalId(), mappingEntry2.getLocalId());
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
