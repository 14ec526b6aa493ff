package standin;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import org.springframework.stereotype.Component;

/**
 * Stand-in host: SAL's {@code TransactionTemplate}. Runs the callback at once in the calling thread; the
 * stand-in's stores (in memory, and H2 in auto-commit) need no transaction around it.
 */
@Component
public class DirectTransactionTemplate implements TransactionTemplate {
    @Override
    public <T> T execute(TransactionCallback<T> action) {
        return action.doInTransaction();
    }
}
