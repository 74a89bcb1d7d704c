// Stand-in for the consent SDK's error, which no registry here serves. The stand-in never fails,
// so none is made.
package com.google.android.ump;

public class FormError {
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }
}
