package tr.lormelix.clm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tr.lormelix.StandIn;
import tr.lormelix.clm.request.CertificateRequest;
import tr.lormelix.clm.request.CheckUserTC;
import tr.lormelix.clm.request.UpdateInfoRequest;
import tr.lormelix.clm.response.CLMResponse;

/** fetchDataFromApi against the CLM stand-in. */
class CMServiceTest {

    @BeforeAll
    static void startClm() throws Exception {
        StandIn.startClm();
    }

    /** No model, an UpdateInfoRequest or a CertificateRequest give the JSON text; another model a CLMResponse. */
    @Test
    void resultTypeFollowsModel() throws Exception {
        CMService cmService = StandIn.clmClient();
        // Customer 101's open order, returned as raw JSON with certificate_id 7001.
        String order = (String) cmService.fetchDataFromApi("/certificates/101/empty/empty", "GET", null);
        assertEquals("7001", new JSONObject(order).getString("certificate_id"));
        UpdateInfoRequest update = new UpdateInfoRequest();
        update.setTcNumber("30000000328");
        update.setNotifyEmail("zeynep.kaya@mail.example");
        String updated = (String) cmService.fetchDataFromApi("/update_info_java", "POST", update);
        assertTrue(updated.contains("\"tc_number\":\"30000000328\""), updated);
        // The empty CertificateRequest is refused, yet the refusal still comes back as text,
        // because the model passed, not the answer, decides the type.
        String refused = (String) cmService.fetchDataFromApi("/check-user-tc", "POST", new CertificateRequest());
        assertTrue(refused.contains("No customer with this TC number"), refused);
        // A CheckUserTC model gives a parsed CLMResponse, and this TC belongs to customer 101.
        CLMResponse customer = (CLMResponse) cmService.fetchDataFromApi("/check-user-tc", "POST", tc("10000000146"));
        assertEquals(101, customer.getResult().getCustomerId());
    }

    /** Without the bearer token the CLM answers 401, and an unknown path 404: both throw. */
    @Test
    void nonOkAnswerThrows() throws Exception {
        // A CMService that never logged in sends no bearer token.
        RuntimeException noToken = assertThrows(RuntimeException.class,
                () -> new CMService().fetchDataFromApi("/check-user-tc", "POST", tc("10000000146")));
        assertTrue(noToken.getMessage().endsWith("401"), noToken.getMessage());
        CMService cmService = StandIn.clmClient();
        RuntimeException unknown = assertThrows(RuntimeException.class,
                () -> cmService.fetchDataFromApi("/no-such-path", "POST", tc("10000000146")));
        assertTrue(unknown.getMessage().endsWith("404"), unknown.getMessage());
    }

    /** An unreachable server gives null. */
    @Test
    void unreachableServerGivesNull() throws Exception {
        String url = System.getProperty("clm.url");
        // Binds a free port and closes it at once, leaving a port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("clm.url", "http://127.0.0.1:" + socket.getLocalPort());
        }
        try {
            assertNull(new CMService().fetchDataFromApi("/check-user-tc", "POST", tc("10000000146")));
        } finally {
            System.setProperty("clm.url", url);
        }
    }

    /**
     * Builds the identity check request that most calls here send.
     */
    private static CheckUserTC tc(String tc) {
        CheckUserTC checkUserTC = new CheckUserTC();
        checkUserTC.setTc(tc);
        return checkUserTC;
    }
}
