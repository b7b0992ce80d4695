/*
 * Checks how MRGSHostImpl builds endpoint URLs from a custom host. A localhost host with an
 * explicit http scheme keeps that host for every endpoint. A dotted host without a scheme gets
 * https, and its api paths get an "-api" suffix on the first label. An empty host restores the
 * default hosts.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSHostImplTest {

    @Test
    public void customLocalHostWithoutSslPointsEveryEndpointAtIt() {
        MRGSHostImpl host = new MRGSHostImpl();
        host.setUseSSL(false);
        host.setHost("http://localhost:8080");

        assertFalse(host.isUsingDefaultHost());
        assertEquals("http://localhost:8080/pub/api.php", host.getAPI());
        assertEquals("http://localhost:8080/oauth/token/", host.getOauth());
        // Unlike the dotted host below, localhost gets no "-api" host for its api paths.
        assertEquals("http://localhost:8080/api/42/config", host.getConfig("42"));
        assertEquals("http://localhost:8080/api/42/event/metrics/add/", host.getMetrics("42"));
        // getSSLAPI returns https even though SSL is off.
        assertEquals("https://localhost:8080/pub/api.php", host.getSSLAPI());
    }

    @Test
    public void dottedHostGetsApiSubdomainAndEndpointSlashesAreFolded() {
        MRGSHostImpl host = new MRGSHostImpl();
        host.setHost("stage.host.net/");

        assertEquals("https://stage.host.net/pub/api.php", host.getAPI());
        // The trailing slash of the host and the doubled slash in the path are folded away. A null
        // path gives just the api base for the id.
        assertEquals("https://stage-api.host.net/api/7/event/add/", host.makeEndpoint("7", "/event//add/"));
        assertEquals("https://stage-api.host.net/api/7/", host.makeEndpoint("7", null));

        // An empty host gives the default hosts back.
        host.setHost("");
        assertEquals("https://mrgs.my.games/pub/api.php", host.getAPI());
        assertEquals("https://mrgs-api.my.games/api/7/config", host.getConfig("7"));
    }
}
