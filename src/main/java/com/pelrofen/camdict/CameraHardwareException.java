/*
 * Checked exception with no message of its own, created either empty or wrapping a cause.
 */
package com.pelrofen.camdict;

public class CameraHardwareException extends Exception {
    private static final long serialVersionUID = -4453804913829319918L;

    public CameraHardwareException() {
        super();
    }

    public CameraHardwareException(Throwable cause) {
        super(cause);
    }
}
