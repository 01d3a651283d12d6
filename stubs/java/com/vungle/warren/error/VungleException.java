/*
 * Stand-in for the Vungle SDK's com.vungle.warren.error.VungleException (not served): the error
 * handed to Vungle callbacks, carrying an exception code.
 */
package com.vungle.warren.error;

public class VungleException extends Exception {
    public static final int MISSING_REQUIRED_ARGUMENTS_FOR_INIT = 6;
    public static final int APPLICATION_CONTEXT_REQUIRED = 7;
    public static final int VUNGLE_NOT_INTIALIZED = 9;
    public static final int AD_UNABLE_TO_PLAY = 10;

    private final int exceptionCode;

    public VungleException(int exceptionCode) {
        super("Vungle error " + exceptionCode);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
