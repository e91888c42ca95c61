package com.rsa.mfasecuridlib.internal;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * An endpoint of the MFA cloud service, given by its path below the server's base URL, and the
 * process-wide list of the endpoints the client uses.
 */
public class ServerUri {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.g6";

    public static final ServerUri URI_ENROLLMENT_ENROLL = new ServerUri("/enrollment/enroll");
    public static final ServerUri URI_ENROLLMENT_UPDATE = new ServerUri("/enrollment/update");
    public static final ServerUri URI_ENROLLMENT_UNENROLL = new ServerUri("/enrollment/unenroll");
    public static final ServerUri URI_FACTOR_POLICY = new ServerUri("/factor/policy");
    public static final ServerUri URI_RETRIEVE_NOTIFICATION = new ServerUri("/notification/retrieve");
    public static final ServerUri URI_VERIFICATION_APPROVE = new ServerUri("/verification/approve");
    public static final ServerUri URI_VERIFICATION_BIOMETRIC = new ServerUri("/verification/biometric");
    public static final ServerUri URI_VERIFICATION_QRCODE = new ServerUri("/verification/qrcode");
    public static final ServerUri URI_GET_SERVER_TIME = new ServerUri("/time");

    /** The list MfaClient fills once per process. */
    public static ServerUri instance;

    public final String path;

    public final List<ServerUri> endpoints = new ArrayList<>();

    public ServerUri(String path) {
        this.path = path;
    }

    public ServerUri(Context context) {
        this.path = "";
    }

    public void register(ServerUri endpoint) {
        if (!endpoints.contains(endpoint)) {
            SecurIdHelper.logVerbose(TAG, "register", endpoint.path);
            endpoints.add(endpoint);
        }
    }
}
