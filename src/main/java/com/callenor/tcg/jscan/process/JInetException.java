/*
 * Checked exception built with no details, a message, or a wrapped cause.
 */
package com.callenor.tcg.jscan.process;

public class JInetException extends Exception {

    public JInetException() {
    }

    public JInetException(String mess) {
        super(mess);
    }

    public JInetException(Throwable exception) {
        super(exception);
    }
}
