/*
 * Checked exception for signing failures, carrying either a message or an underlying cause.
 */
package com.callenor.tcg.clsign;

public class SignDocumentException extends Exception {
    public SignDocumentException(){}
    public SignDocumentException(String msg){
        super(msg);
    }
    public SignDocumentException(Throwable th){
        super(th);
    }
}
