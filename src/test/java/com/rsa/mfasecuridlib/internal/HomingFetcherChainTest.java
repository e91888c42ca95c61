/*
 * Checks tenant homing. HomingFetcherChain tries the alias-map URLs built by HomingEndpoints in
 * order until one answers, and a lone ServerUrlFetcher reports 4501 when its URL fails.
 * VolleyRequestFactory turns network errors into status codes. HomingServer replaces the network
 * by overriding addToRequestQueue: it answers one URL with a tenant mapping, answers every other
 * URL with 4004, and logs the URLs in request order. Result records which callback ran.
 */
package com.rsa.mfasecuridlib.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// MyApplication (the manifest's) does not compile yet
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomingFetcherChainTest {

    /**
     * Answers the homing GET of okUrl with a tenant mapping and every other URL with 4004, and
     * records the URLs asked. Made without ServerClient's constructor: its Volley HurlStack needs
     * org.apache.http, which Android has and the host JVM has not.
     */
    static class HomingServer extends ServerClient {
        /**
         * The URLs in the order addToRequestQueue received them.
         */
        List<String> asked;
        String okUrl;

        HomingServer() {
            super(null);
        }

        /**
         * allocateInstance creates the object without running any constructor, so ServerClient's
         * Volley setup is skipped. Field initializers are skipped as well, which is why both
         * fields are assigned here.
         */
        static HomingServer answering(String okUrl) throws Exception {
            java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            HomingServer server = (HomingServer) ((sun.misc.Unsafe) f.get(null)).allocateInstance(HomingServer.class);
            server.asked = new ArrayList<>();
            server.okUrl = okUrl;
            return server;
        }

        @Override
        public TokenRecord7 addToRequestQueue(NetworkRequest request) {
            // Each request sent here is a VolleyRequestFactory; the cast reads its target URL.
            String url = ((VolleyRequestFactory) request).url;
            asked.add(url);
            TokenRecord7 r = new TokenRecord7();
            // version carries the status, 0 for success and 4004 otherwise. alias carries the JSON
            // with company id and URL that becomes the ServerConfig.
            r.version = url.equals(okUrl) ? 0 : 4004;
            r.alias = url.equals(okUrl) ? "{\"companyid\":\"acme-id\",\"url\":\"https://acme.cas.example\"}" : null;
            return r;
        }
    }

    /**
     * Only onSuccess and onError record anything. A set config with a null error means success.
     */
    static class Result implements CommandCallback2<ServerConfig> {
        ServerConfig config;
        Integer error;

        public void onSuccess(ServerConfig response) { config = response; }
        public void onFailure(ServerConfig response) { }
        public void onError(int errorCode) { error = errorCode; }
    }

    @Test
    public void fallbackUrlsAreTriedInOrderUntilOneAnswers() throws Exception {
        // buildEndpoints appends the tenant name and ".json" to each base URL, as okUrl for b
        // matching the second entry shows.
        List<String> urls = HomingEndpoints.buildEndpoints("acme",
                Arrays.asList("https://a.example/aliasmap/", "https://b.example/aliasmap/", "https://c.example/aliasmap/"));
        HomingServer server = HomingServer.answering("https://b.example/aliasmap/acme.json");
        Result result = new Result();
        HomingFetcherChain chain = new HomingFetcherChain(RuntimeEnvironment.getApplication(), server, "acme", result);
        chain.fallbackUrls = urls;

        HomingFetcherChain.chainFetchers(chain, "acme", result);

        // Only a and b are asked: a gets 4004, b answers, and c is never tried.
        assertEquals(urls.subList(0, 2), server.asked);
        assertEquals("acme-id", result.config.getCompanyId());
        assertEquals("https://acme.cas.example", result.config.getUrl());
        assertNull(result.error);
    }

    @Test
    public void lastUrlFailingReportsHomingError4501() throws Exception {
        // No request URL equals "none", so the single URL receives 4004.
        HomingServer server = HomingServer.answering("none");
        Result result = new Result();
        // A single fetcher is its own last link, so its failure reaches onError as 4501 and
        // onSuccess never runs.
        new ServerUrlFetcher("https://a.example/aliasmap/acme.json", server, result).onUpdate();
        assertEquals(Integer.valueOf(4501), result.error);
        assertNull(result.config);
    }

    @Test
    public void networkErrorsMapToStatusCodes() {
        VolleyRequestFactory request = new VolleyRequestFactory(VolleyRequestFactory.ResponseType.STRING, "https://x.example/");
        // An SSL handshake failure wrapped in NoConnectionError gives 4001, an unknown host 4002,
        // and a timeout 4003. The latch count of 0 shows that handleError also releases whoever
        // waits for the response.
        request.handleError(new NoConnectionError(new SSLHandshakeException("bad cert")));
        assertEquals(4001, request.response.version);
        assertEquals(0, request.responseLatch.getCount());

        request = new VolleyRequestFactory("https://x.example/");
        request.handleError(new NoConnectionError(new java.net.UnknownHostException("x.example")));
        assertEquals(4002, request.response.version);

        request = new VolleyRequestFactory("https://x.example/");
        request.handleError(new TimeoutError());
        assertEquals(4003, request.response.version);
    }
}
