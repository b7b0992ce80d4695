/*
 * Runs one integration check end to end against a local stub server and checks both sides: the
 * JSON answer passed to the interceptor, and the form the server received. Before check() runs,
 * the test records a billing loadProducts call, adds a problem and registers an interceptor that
 * adds a post parameter and queues results.
 */
package games.my.mrgs.internal.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSIntegrationCheckTest {

    @Test
    public void reportCarriesModuleDiagnosticsProblemsAndInterceptorFields() throws Exception {
        MRGServiceImpl.setAppContext(RuntimeEnvironment.getApplication());
        SdkServer server = SdkServer.start();
        try {
            MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
            // Plain HTTP is chosen and the host is pointed at the stub server before check() runs,
            // so the server records the checkIntegration request and the test can read it back
            // below.
            host.setUseSSL(false);
            host.setHost(server.url());
            // Marks loadProducts as called on the billing diagnostic; the request's modules field
            // must later show this as "isLoadProductsCalled: true".
            MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
            MRGSIntegrationCheck check = MRGSIntegrationCheck.getInstance();
            check.addProblems("MRGService.xml", "no appId");
            // The result arrives through the interceptor callback, so the queue lets the test wait
            // for it. poll gives null after 10 seconds, and getOriginalResponse on that null then
            // fails the test.
            BlockingQueue<CheckIntegrationResult> results = new LinkedBlockingQueue<>();
            check.addInterceptor(new OnIntegrationInterceptor() {
                @Override
                public void onInterceptRequest(CheckIntegrationRequest request) {
                    request.addPostParam("mygames_client_id", "c1");
                }

                @Override
                public void onIntegrationResult(CheckIntegrationResult result) {
                    results.add(result);
                }
            });

            check.check();

            JSONObject answer = new JSONObject(results.poll(10, TimeUnit.SECONDS).getOriginalResponse());
            assertTrue(answer.getJSONArray("modules").toString().contains("\"BillingDiagnostic\""));
            // Index 0 assumes the integration check is the first request this newly started server
            // received.
            SdkServer.Request request = server.requests().get(0);
            assertEquals("checkIntegration", request.query.get("action"));
            assertEquals("c1", request.form.get("mygames_client_id"));
            assertTrue(request.form.get("problems").contains("no appId"));
            assertTrue(new JSONObject(request.form.get("modules")).getJSONObject("BillingDiagnostic")
                    .getString("result").contains("isLoadProductsCalled: true"));
        } finally {
            server.stop();
        }
    }
}
