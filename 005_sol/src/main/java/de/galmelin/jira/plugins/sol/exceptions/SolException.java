package de.galmelin.jira.plugins.sol.exceptions;

/**
 * Checked exception: callers must catch or declare it. The constructors mirror those of Exception.
 */
public class SolException extends Exception {

    /**
     * @param message
     *            The exception message.
     */
    public SolException(String message) {
        super(message);
    }

    /**
     * @param e
     *            An exception to wrap.
     */
    public SolException(Throwable e) {
        super(e);
    }

    /**
     * @param message
     *            The exception message.
     * @param e
     *            An exception to wrap.
     */
    public SolException(String message, Throwable e) {
        super(message, e);
    }
}
