package com.rsa.mfasecuridlib.internal;

/**
 * Homing service callback handler
 */
public class HomingCallback implements CommandCallback2 {

    /**
     * The homing task state
     */
    public final ServerManager homingTask;

    /**
     * Constructor
     *
     * @param task the homing task state
     */
    public HomingCallback(ServerManager task) {
        this.homingTask = task;
    }

    /**
     * Success flow
     */
    @Override
    public void onSuccess(ErrorResponse response) {
        // Only a ServerConfig response is expected; any other type fails with ClassCastException.
        ServerConfig info = (ServerConfig) response;

        SecurIdHelper.logVerbose(ServerManager.TAG, "onSuccess", "successfully retrieved info from homing service");

        homingTask.retryCount += 10; // add success progress

        homingTask.serverUrl = info.getCompanyId();
        homingTask.sessionToken = info.getUrl();
        SecurIdHelper.logVerbose(ServerManager.TAG, "onSuccess", "tenant = " + homingTask.serverUrl);
        SecurIdHelper.logVerbose(ServerManager.TAG, "onSuccess", "url = " + homingTask.sessionToken);

        // notify the listener
        homingTask.listener.addTrustedHostname(homingTask.sessionToken);

        // The listener has already received the URL at this point, even when the tenant check
        // below stops the flow.
        String tenant = null;
        if (homingTask.database.userStore.findByPair(homingTask.email, homingTask.serverUrl) != null) {
            SecurIdHelper.logError(ServerManager.TAG, "tenant is already registered on this device.");
            // A user already registered for this tenant ends the flow with code 4500, and no
            // enrollment task is started.
            onError(4500);
        } else {

            tenant = homingTask.serverUrl;
            String site = homingTask.sessionToken;

            // strip the scheme from the site url
            String name = site.replace(site.contains("https://")
                    ? "https://" : "http://", "");

            // check to see if this is a new server to us
            homingTask.serverEntity = homingTask.database.serverStore.findByName(tenant);

            // see if we need to create a new server entity for this company
            RequestParams enrollParams = homingTask.database.deviceStore.getById(1);
            if(homingTask.serverEntity == null){
                SecurIdHelper.logVerbose(ServerManager.TAG, "saveServer", "creating server entity");

                // create a new server entity to represent this company
                homingTask.serverEntity = new TokenRecord();
                homingTask.serverEntity.name = name;
                homingTask.serverEntity.expiry = enrollParams.type;
                // The row id returned by insert is narrowed to int.
                int companyId = (int) (homingTask.database.serverStore.insert(homingTask.serverEntity));
                homingTask.serverEntity.id = companyId;
                // registered is true only when this callback created the server entity.
                homingTask.registered = true;
            }else{ // already registered
                homingTask.registered = false;
            }

            // create a new authentication request to start the enrollment flow
            AuthRequest2 authenticationRequest = new AuthRequest2();
            authenticationRequest.setFactors(homingTask.authMethods);
            authenticationRequest.setCode(homingTask.deviceId);
            authenticationRequest.setUser(homingTask.email);
            // The params are read again and passed through FieldCipher.decryptFields before they feed
            // BaseServerRequest.buildMetadata and the sdk id.
            enrollParams  = homingTask.database.deviceStore.getById(1);

            FieldCipher c = new FieldCipher(homingTask.settings);
            c.decryptFields(enrollParams);

            EnrollRequestBody auth = BaseServerRequest.buildMetadata(homingTask.pushToken, enrollParams, homingTask.context);
            auth.setRegToken(homingTask.accountId);
            authenticationRequest.setDevice(auth);
            authenticationRequest.setSdkId(enrollParams.deviceKey);

            // initiate the task
            new EnrollDeviceRequest(homingTask.settings, homingTask.database, homingTask.listener, homingTask.sessionToken, homingTask.serverEntity, homingTask.serverUrl, authenticationRequest, new EnrollCallback(homingTask)).onUpdate();
            // Together with the first increment, a successful start adds 20 to retryCount.
            homingTask.retryCount += 10; // add success progress
        }
    }

    /**
     * Failure flow
     */
    @Override
    public void onFailure(ErrorResponse response) {
        ServerConfig info = (ServerConfig) response;

        SecurIdHelper.logError(ServerManager.TAG, "check homing service failure: "
                + info.getErrorCode() + ":" + info.getErrorMessage());
        // Failures only record the code; the listener is not called from here.
        homingTask.requestCode = info.getErrorCode();
    }

    /**
     * Error flow
     */
    @Override
    public void onError(int errorCode) {

        SecurIdHelper.logError(ServerManager.TAG, "check homing service error: " + errorCode);
        // Also reached from onSuccess for an already registered tenant, with code 4500.
        homingTask.requestCode = errorCode;
    }
}
