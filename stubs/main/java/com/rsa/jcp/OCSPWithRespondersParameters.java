/*
 * Stand-in for the JCP OCSP parameters with a list of responders (outside toolkit, not available).
 */
package com.rsa.jcp;

import java.util.ArrayList;
import java.util.List;

public class OCSPWithRespondersParameters implements OCSPParameters {
    private final List<OCSPResponderConfig> responders;

    public OCSPWithRespondersParameters(List<OCSPResponderConfig> responders) {
        this.responders = new ArrayList<OCSPResponderConfig>(responders);
    }
}
