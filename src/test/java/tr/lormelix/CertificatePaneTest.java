/*
 * Exercises the card holder's window on an activated card with CardHolderWindow's open, quiet and
 * dialog helpers. One test resets the PIN with the PUK that StandIn recorded as sent. The other
 * checks that an information update request is accepted once and a second is answered as pending,
 * both in the window and at the CLM.
 */
package tr.lormelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;

import tr.lormelix.clm.request.UpdateInfoRequest;
import tr.lormelix.smartcard.EtugramContext;
import tr.lormelix.utils.SecurityUtil;

class CertificatePaneTest extends CardHolderWindow {

    /**
     * The back button shows the certificate pane again (on the FX thread); after a wrong PUK is refused, the
     * PUK from the outbox lets the holder set a new PIN, which then logs in.
     */
    @Test
    void pinResetWithPuk() throws Exception {
        StandIn.activatedCard("10000000146");
        open();
        // The listener is attached before the clicks, so it captures the change that shows the
        // certificate pane again when the back button is pressed.
        AtomicReference<Boolean> onFxThread = StandIn.changedOnFxThread(lookup("#paneCertInfo").query().visibleProperty(), shown -> shown);
        clickOn("#btnChangePin").clickOn("#btnBack");
        StandIn.waitFor(() -> onFxThread.get() != null);
        assertTrue(onFxThread.get());
        clickOn("#btnChangePin").clickOn("#btnSendChangePinOTP");
        DialogPane puk = dialog();
        Node pukField = from(puk).lookup(".password-field").query();
        // A wrong five-digit code keeps the dialog open with its error label, so the same field is
        // reused for the right code.
        clickOn(pukField).write("11111");
        clickOn(from(puk).lookup("Tamam").queryButton());
        assertTrue(from(puk).lookup("Güvenlik kodu hatalı!").query().isVisible());
        assertTrue(puk.getScene().getWindow().isShowing());

        // END followed by eraseText(5) removes the five characters typed before, leaving room for
        // the PUK recorded for that mobile number.
        clickOn(pukField).push(KeyCode.END).eraseText(5).write(StandIn.lastSent("PUK", "5321234567"));
        clickOn(from(puk).lookup("Tamam").queryButton());
        // The wait ends when the next dialog shows two password fields. Both receive 4321, so they
        // agree.
        StandIn.waitFor(() -> lookup(".dialog-pane").lookup(".password-field").queryAll().size() == 2);
        for (Node field : lookup(".dialog-pane").lookup(".password-field").queryAll()) {
            clickOn(field).write("4321");
        }
        clickOn(button("Tamam"));
        assertEquals("E-imza PIN'iniz başarıyla güncellenmiştir.", alertText());
        clickOn(button("Tamam"));
        quiet();

        // A successful login with 4321 shows that the card's PIN changed, not only the dialog's
        // message.
        SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), "4321".toCharArray(), true);
        assertTrue(EtugramContext.isLogged());
    }

    /** An invalid address is refused, a valid one creates the request and its mail; a second request answers "already pending". */
    @Test
    void updateRequestThenPending() throws Exception {
        StandIn.activatedCard("50000000500");
        open();
        clickOn("#hlUpdateInfo");
        DialogPane update = dialog();
        Node email = from(update).lookup(".text-field").match(field -> !field.isDisabled()).query();
        clickOn(email).write("elif.sahin");
        clickOn(from(update).lookup("İleri Git").queryButton());
        assertTrue(from(update).lookup("Lütfen geçerli bir mail adresi giriniz.").query().isVisible());
        assertTrue(update.getScene().getWindow().isShowing());

        // The suffix is appended to the rejected text in the same field, which completes a valid
        // address.
        clickOn(email).write("@new.example");
        clickOn(from(update).lookup("İleri Git").queryButton());
        assertTrue(alertText().startsWith("E-devlet bilgi güncelleme talebiniz başarıyla oluşturulmuştur."));
        // lastSent gives what StandIn recorded for that kind and address, which here is the TC
        // number.
        assertEquals("50000000500", StandIn.lastSent("UPDATE", "elif.sahin@new.example"));
        clickOn(button("Tamam"));
        StandIn.waitFor(() -> visible("#paneCertInfo"));
        quiet();

        clickOn("#hlUpdateInfo");
        assertEquals("Bekleyen bir bilgi güncelleme isteğiniz mevcut.", alertText());
        UpdateInfoRequest again = new UpdateInfoRequest();
        again.setTcNumber("50000000500");
        again.setNotifyEmail("elif.sahin@new.example");
        // A direct request with the same data shows that the pending state is held by the CLM, not
        // only by the window.
        assertTrue(StandIn.clmClient().fetchDataFromApi("/update_info_java", "POST", again).toString().contains("already pending"));
    }
}
