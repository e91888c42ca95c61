package com.rsa.mfasecuridlib.authenticator;

import com.rsa.mfasecuridlib.authenticator.method.AuthMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * This abstract class represents a MFA Authenticator.
 *
 * <p>It provides an effective base on top of which more specific classes (such as {@link MfaAuthenticator}) can be
 * built.</p>
 */
public abstract class Authenticator {

    /**
     * Public field, so it can also be changed without going through setFriendlyName.
     */
    public String friendlyName;

    /**
     * Set the friendly name of the Authenticator. This does not trigger interaction with the server, it only modifies
     * the value of the object in memory.
     *
     * @param friendlyName - String value to be set as the friendly name.
     */
    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /**
     * Get the first authentication method of a given type from the list.
     * 
     * @param classOfT AuthenticationMethod type
     * @param <T> Type class extending AuthenticationMethod
     * @return AuthenticationMethod
     */
    public <T extends AuthMethod> T getAuthMethod(Class<T> classOfT) {
        // Returns the first match in the order getAuthMethods() lists them, or null when none
        // matches.
        T authMethod = null;
        List<T> authMethods = getAuthMethods(classOfT);
        if (!authMethods.isEmpty()) {
            authMethod = authMethods.get(0);
        }
        return authMethod;
    }

    /**
     * Return all the authentication methods associated with the Authenticator.
     *
     * @return List of AuthMethod objects containing all authentication methods associated with the Authenticator
     */
    public abstract List<AuthMethod> getAuthMethods();

    /***
     * Get authentication methods matching a specific type.
     *
     * @param classOfT AuthenticationMethod type
     * @param <T> Type class extending AuthenticationMethod
     * @return List of all authentication methods of given type
     */
    public <T extends AuthMethod> List<T> getAuthMethods(Class<T> classOfT) {
        // Always a new list, empty when nothing matches; getAuthMethods() must not return null or
        // the loop throws NullPointerException.
        List<T> authMethods = new ArrayList<>();
        for (AuthMethod method : getAuthMethods()) {
            if (classOfT.isInstance(method)) {
                // The unchecked cast holds because isInstance has just matched; instances of
                // subclasses of classOfT are included.
                authMethods.add((T) method);
            }
        }
        return authMethods;
    }

    /**
     * Return objects friendly name.
     *
     * @return A String representation of the Authenticator friendly name
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Return objects ID.
     *
     * @return A String representation of the Authenticator's unique identifier.
     */
    public abstract String getUniqueId();

}
