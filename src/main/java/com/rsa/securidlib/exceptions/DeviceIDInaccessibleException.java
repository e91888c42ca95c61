package com.rsa.securidlib.exceptions;

/** The device id could not be read.
 */
public class DeviceIDInaccessibleException extends SecurIDLibException {

    public DeviceIDInaccessibleException() {
        super();
    }

    public DeviceIDInaccessibleException(String message) {
        super(message);
    }
}
