/*
 * Stand-in for the Vungle SDK's com.vungle.warren.error.VungleException (not served): the error
 * handed to Vungle callbacks, carrying an exception code. The stand-in never fails, so it never
 * makes one; only getExceptionCode, which the caller reads, is here.
 */
package com.vungle.warren.error;

public abstract class VungleException extends Exception {
    public abstract int getExceptionCode();
}
