/*
 * Tests MRGSTransferManager's send buffer against SdkServer. A request map holds a GET query, a
 * POST form and optional SENDING_PARAMS; it is queued with addToSendingBuffer, and each answer
 * goes to the delegates registered for its action. Recorder queues every callback so a test can
 * wait for each one. The first test checks an immediate secure receipt check answered to two
 * delegates. The second checks that failed sends are kept and re-sent first, while a refusal is
 * reported and dropped. setUp points the running service's host at a fresh server without SSL.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSTransferManagerTest {

    /** Each answer as "finished <body>" or "failed <error>", with the request it was for. */
    static final class Recorder implements MRGSTransferManager.MRGSTransferManagerDelegate {
        /**
         * Each entry holds a label, the request map, and the failure response map, which is null
         * for a finished upload.
         */
        final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();

        @Override
        public void uploadFinished(String response, MRGSMap requestInfo) {
            answers.add(new Object[]{"finished " + response, requestInfo, null});
        }

        @Override
        public void uploadFailed(MRGSMap response, String error, MRGSMap requestInfo) {
            answers.add(new Object[]{"failed " + error, requestInfo, response});
        }

        /**
         * Waits at most 10 s, and a missing answer fails the test with "no answer".
         */
        Object[] next() throws InterruptedException {
            Object[] answer = answers.poll(10, TimeUnit.SECONDS);
            assertTrue("no answer", answer != null);
            return answer;
        }
    }

    private SdkServer server;
    private MRGSHost host;

    @Before
    public void setUp() throws Exception {
        server = SdkServer.start();
        // The manager sends through this host object, so changing its address here redirects the
        // requests that follow.
        host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
        host.setUseSSL(false);
        host.setHost(server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MRGSMap request(String action, String postKey, Object postValue) {
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", action));
        request.put("POST", new MRGSMap(postKey, postValue));
        return request;
    }

    @Test
    public void receiptCheckIsSentAtOnceAndAnsweredToEveryDelegateOfItsAction() throws Exception {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        // Two delegates share one action, and each must receive every answer.
        service.registerTransferManagerDelegate("BankCheckReceipt", first);
        service.registerTransferManagerDelegate("BankCheckReceipt", second);

        // Two rounds of the same transaction: the body's status is expected to be 0 in the first
        // round and 1 in the second.
        for (int i = 0; i < 2; i++) {
            MRGSMap request = request("BankCheckReceipt", "transactionId", "tx-1");
            ((MRGSMap) request.get("GET")).put("sq", "gems");
            MRGSMap sendingParams = new MRGSMap("SEND_NOW", true);
            sendingParams.put("SECURE", true);
            request.put("SENDING_PARAMS", sendingParams);
            MRGSTransferManager.addToSendingBuffer(request);

            for (Recorder recorder : new Recorder[]{first, second}) {
                Object[] answer = recorder.next();
                // The delegate gets back the very map that was queued, not a copy.
                assertSame(request, answer[1]);
                String body = ((String) answer[0]).substring("finished ".length());
                assertEquals(i, new JSONObject(body).getInt("status"));
            }
        }

        // GET entries go into the query string and POST entries become form fields of a POST to
        // /pub/api.php. Exactly two requests reach the server, one per round, however many
        // delegates are registered.
        SdkServer.Request received = server.requests().get(0);
        assertEquals("POST", received.method);
        assertEquals("/pub/api.php", received.path);
        assertEquals("BankCheckReceipt", received.query.get("action"));
        assertEquals("gems", received.query.get("sq"));
        assertEquals("tx-1", received.form.get("transactionId"));
        assertEquals(2, server.requests().size());
    }

    @Test
    public void failedSendsAreKeptAndSentLaterInOrder() throws Exception {
        Recorder exits = new Recorder();
        Recorder tokens = new Recorder();
        Recorder unknown = new Recorder();
        MRGSTransferManager.registerDelegate("applicationExit", exits);
        MRGSTransferManager.registerDelegate("deviceToken", tokens);
        MRGSTransferManager.registerDelegate("noSuchAction", unknown);

        // A server that was started and then stopped gives a URL where nothing listens, so the
        // send fails with ConnectException.
        SdkServer gone = SdkServer.start();
        gone.stop();
        host.setHost(gone.url());
        MRGSMap exit = request("applicationExit", "session", 12);
        MRGSTransferManager.addToSendingBuffer(exit);
        Object[] failed = exits.next();
        assertTrue((String) failed[0], ((String) failed[0]).startsWith("failed java.net.ConnectException"));
        assertSame(exit, failed[1]);

        host.setHost(server.url());
        // The server answers the next request with 500. The kept exit is sent first and meets that
        // answer, so it stays kept and the token is not sent yet.
        server.failNext(1, 500);
        MRGSMap token = request("deviceToken", "token", "abc");
        MRGSTransferManager.addToSendingBuffer(token);
        assertTrue(((String) exits.next()[0]).startsWith("failed 500"));
        assertTrue(tokens.answers.isEmpty());

        // The next send takes the kept entry first; a 4xx answer is the server's refusal: reported, not kept.
        MRGSTransferManager.addToSendingBuffer(request("noSuchAction", "a", 1));
        assertTrue(((String) exits.next()[0]).startsWith("finished"));
        assertSame(token, tokens.next()[1]);
        // The third element is the response map passed to uploadFailed, carrying the server's
        // errorText.
        assertEquals("unknown action noSuchAction", ((MRGSMap) unknown.next()[2]).get("errorText"));
        MRGSTransferManager.addToSendingBuffer(request("deviceToken", "token", "def"));
        tokens.next();

        // Server order: the exit twice (500, then success), the token abc, noSuchAction once, then
        // def. The refused request is not sent again.
        List<String> sent = new ArrayList<>();
        for (SdkServer.Request received : server.requests()) {
            sent.add(received.query.get("action") + " " + received.form);
        }
        assertEquals("[applicationExit {session=12}, applicationExit {session=12}, deviceToken {token=abc}, "
                + "noSuchAction {a=1}, deviceToken {token=def}]", sent.toString());
        // The refused request gets no second answer.
        assertNull(unknown.answers.poll());
    }
}
