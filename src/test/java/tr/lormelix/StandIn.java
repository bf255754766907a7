package tr.lormelix;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;

import org.testfx.util.WaitForAsyncUtils;

import standin.ClmServer;
import tr.lormelix.clm.CMService;
import tr.lormelix.clm.request.CardRequest;
import tr.lormelix.clm.request.CertificateRequest;
import tr.lormelix.clm.request.CheckUserTC;
import tr.lormelix.clm.request.CompleteRequestDTO;
import tr.lormelix.clm.request.GetRequestDTO;
import tr.lormelix.clm.request.LoginRequestDTO;
import tr.lormelix.clm.response.CLMResponse;
import tr.lormelix.controller.CardManagementController;
import tr.lormelix.pkcs11.PKCS11CertificationRequest;
import tr.lormelix.smartcard.CheckCardStatus;
import tr.lormelix.smartcard.EtugramContext;
import tr.lormelix.smartcard.akis.CardKeyPairGeneration;
import tr.lormelix.utils.BaseUtil;
import tr.lormelix.utils.SecurityUtil;

/**
 * What the tests stand on: the CLM stand-in on a free port (clm.url points at it), a fresh copy
 * of a blank stand-in card as card.file with a clean EtugramContext, the CLM's outbox, and a card
 * activated through the program's own classes.
 */
public final class StandIn {

    public static ClmServer clm;

    private static Path outbox;

    private StandIn() {
    }

    public static void startClm() throws Exception {
        outbox = Files.createTempFile("clm-outbox", ".txt");
        System.setProperty("clm.outbox", outbox.toString());
        clm = ClmServer.start(0);
        System.setProperty("clm.url", "http://127.0.0.1:" + clm.getPort());
    }

    /** A copy of stubs/cards/{type}.json (akis or safesign) in the reader, and a clean context. */
    public static Path insertCard(String type) throws Exception {
        Path card = Files.createTempFile(type, ".json");
        Files.copy(Path.of("stubs/cards", type + ".json"), card, StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("card.file", card.toString());
        resetContext();
        return card;
    }

    /** EtugramContext is static: each test starts from nothing detected. */
    public static void resetContext() {
        EtugramContext.finalizeItems();
        EtugramContext.setSignerCert(null);
        EtugramContext.setPublicKeyId(null);
        CardManagementController.appCanClose = true;
    }

    /** The last value of that kind (OTP, PUK or UPDATE) the CLM sent to that mobile or address. */
    public static String lastSent(String kind, String to) throws Exception {
        String value = null;
        for (String line : Files.readAllLines(outbox)) {
            String[] fields = line.split(" ");
            if (fields.length == 4 && fields[1].equals(to) && fields[2].equals(kind)) {
                value = fields[3];
            }
        }
        return value;
    }

    /** A CLM client logged in as the card management window logs in. */
    public static CMService clmClient() throws Exception {
        CMService cmService = new CMService();
        LoginRequestDTO login = new LoginRequestDTO();
        login.setLogin("user@clm.example");
        login.setPassword("<CLM_PASSWORD>");
        cmService.setBearerToken(((CLMResponse) cmService.fetchDataFromApi("/hi/login", "POST", login)).getResult().getToken());
        return cmService;
    }

    /**
     * A blank AKIS card given the certificate of that customer's first order, the way the card
     * management window initializes a card and activates it, then registered with PIN and PUK
     * 12345. The context is left clean, so a window opened next detects the card anew.
     */
    public static Path activatedCard(String tc) throws Exception {
        Path card = insertCard("akis");
        new CheckCardStatus().checkCardStatus();
        new CardKeyPairGeneration().generateKeyPair("12345");
        CMService cmService = clmClient();
        CheckUserTC checkUserTC = new CheckUserTC();
        checkUserTC.setTc(tc);
        int customerId = ((CLMResponse) cmService.fetchDataFromApi("/check-user-tc", "POST", checkUserTC)).getResult().getCustomerId();
        CertificateRequest order = new Gson().fromJson(
                (String) cmService.fetchDataFromApi("/certificates/" + customerId + "/empty/empty", "GET", null), CertificateRequest.class);
        GetRequestDTO request = new GetRequestDTO();
        request.setCertificateRequestId(order.getCertificateId());
        request.setHardTokenSN(EtugramContext.getHardTokenSN());
        request.setCsr(BaseUtil.encode(new PKCS11CertificationRequest().getEncoded()));
        cmService.fetchDataFromApi("/getrequest", "POST", request);
        String certificate = ((CLMResponse) cmService.fetchDataFromApi("/getcertificate", "POST", request)).getResult().getCertificateB64();
        SecurityUtil.importToCard(certificate, "12345", true);
        cmService.fetchDataFromApi("/completerequest/" + order.getCertificateId(), "POST", new CompleteRequestDTO());
        CardRequest cardRequest = new CardRequest();
        cardRequest.setHardTokenSN(EtugramContext.getHardTokenSN().trim());
        cardRequest.setPin("12345");
        cardRequest.setPuk("12345");
        cmService.fetchDataFromApi("/registercard", "POST", cardRequest);
        EtugramContext.getToken().closeAllSessions();
        resetContext();
        return card;
    }

    /** Set, at the property's first change to a value that passes the test, to whether it ran on the FX thread. */
    public static <T> AtomicReference<Boolean> changedOnFxThread(ObservableValue<T> property, Predicate<T> test) {
        AtomicReference<Boolean> onFxThread = new AtomicReference<>();
        property.addListener((observable, was, now) -> {
            if (test.test(now)) {
                onFxThread.compareAndSet(null, Platform.isFxApplicationThread());
            }
        });
        return onFxThread;
    }

    public static void waitFor(BooleanSupplier condition) throws Exception {
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, condition::getAsBoolean);
    }
}
