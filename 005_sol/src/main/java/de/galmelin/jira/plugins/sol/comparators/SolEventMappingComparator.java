/*
 * Orders event mappings first by account id and then, for equal account ids, by the rank of their
 * operation pattern, so a sorted list groups mappings per account in rank order. Both steps put a
 * blank id or a missing pattern ahead of a present one.
 */
package de.galmelin.jira.plugins.sol.comparators;

import de.galmelin.jira.plugins.sol.ao.SolEventMapping;
import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolEventMappingComparator implements Comparator<SolEventMapping> {

    private static final Logger LOG = LoggerFactory.getLogger(SolEventMappingComparator.class);

    /**
     * The pattern is consulted only on a tie. For example, account ids "A" and "B" give a negative
     * result at once, while two mappings with id "A" are ordered by pattern rank.
     */
    @Override
    public int compare(SolEventMapping eventMapping1, SolEventMapping eventMapping2) {
        Integer result = compareString(eventMapping1.getAccountId(), eventMapping2.getAccountId());
        if (result == 0) {
            result = compareOperation(eventMapping1.getOperationPattern(), eventMapping2.getOperationPattern());
        }
        return result;
    }

    private Integer compareString(String value1, String value2) {
        // A blank or null account id sorts first; two of them are equal.
        if (StringUtils.isNotBlank(value1)) {
            // Non-blank ids compare with String.compareTo, which is case-sensitive and goes by
            // UTF-16 char values, so "B" sorts before "a". A whitespace-only id counts as blank,
            // so " " and null are equal here.
            return StringUtils.isNotBlank(value2) ? value1.compareTo(value2) : 1;
        } else {
            return StringUtils.isNotBlank(value2) ? -1 : 0;
        }
    }

    private Integer compareOperation(SolOperationPattern value1, SolOperationPattern value2)
    {
        LOG.trace("[TWXC]value1: " + value1);
        LOG.trace("[TWXC]value2: " + value2);

        if (value1 != null)
        {
            if (value2 != null)
            {
                LOG.trace("[TWXC]value1.getRank(): " + value1.getRank());
                LOG.trace("[TWXC]value2.getRank(): " + value2.getRank());
                // Two patterns of equal rank compare as equal, so this comparator sets no order
                // between them.
                return value1.getRank().compareTo(value2.getRank());
            }
            else
            {
                return 1;
            }
        }
        else
        {
            // No pattern sorts first; two mappings without one are equal.
            return (value2 != null) ? -1 : 0;
        }
    }
}
