package com.callenor.tcg.jscan;

/**
 * Checked exception for the local service, with message and cause constructors.
 */
public class JInetWebLocalServiceException extends Exception {
    
    //Parameterless Constructor
    public JInetWebLocalServiceException() {
    }

    //Constructor that accepts a message
    public JInetWebLocalServiceException(String msg) {
        super(msg);
    }
    
    //Constructor that accepts a Throwble
    public JInetWebLocalServiceException(Throwable th) {
        super(th);
    }
}
