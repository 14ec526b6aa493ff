/** Stand-in host: Jira's ErrorCollection as the stand-in's services fill it (field errors, messages, reasons). */
package standin.issue;

import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SimpleErrorCollection implements ErrorCollection {
    private final Map<String, String> errors = new LinkedHashMap<>();
    private final Collection<String> messages = new ArrayList<>();
    private final Set<Reason> reasons = new LinkedHashSet<>();

    /** An error of one field (by its id); the reason is a failed validation. */
    public void addError(String field, String message) {
        errors.put(field, message);
        reasons.add(Reason.VALIDATION_FAILED);
    }

    public void addErrorMessage(String message, Reason reason) {
        messages.add(message);
        reasons.add(reason);
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty() || !messages.isEmpty();
    }

    @Override
    public Map<String, String> getErrors() {
        return errors;
    }

    @Override
    public Collection<String> getErrorMessages() {
        return messages;
    }

    @Override
    public Set<Reason> getReasons() {
        return reasons;
    }

    @Override
    public String toString() {
        return "Errors" + errors + messages + reasons;
    }
}
