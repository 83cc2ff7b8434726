package com.quamevan.hhc;

import java.nio.file.Paths;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import hhcapi.ApiStandIn;

/**
 * Before the first test: the JVM trusts the HTTPS stand-ins' certificate (ApiStandIn.certs). The app builds some
 * clients once, when a class first loads (NluController's chat client), in whichever test comes first.
 */
public class StandInTrust extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        String trust = ApiStandIn.certs(Paths.get("target", "hhc-api-certs")).resolve("trust.p12").toString();
        System.setProperty("javax.net.ssl.trustStore", trust);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }
}
