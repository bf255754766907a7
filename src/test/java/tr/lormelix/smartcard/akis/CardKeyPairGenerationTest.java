package tr.lormelix.smartcard.akis;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import tr.lormelix.StandIn;
import tr.lormelix.smartcard.CheckCardStatus;

/** The AKIS card's key pair, as the card windows create it. */
class CardKeyPairGenerationTest {

    /** Each card gets a key pair of its own; a wrong PIN stops the generation with the card's answer. */
    @Test
    void ownKeyPairBehindThePin() throws Exception {
        StandIn.insertCard("akis");
        new CheckCardStatus().checkCardStatus();
        assertFalse(Arrays.equals(new CardKeyPairGeneration().RSA2048mod, new CardKeyPairGeneration().RSA2048mod));
        RuntimeException error = assertThrows(RuntimeException.class, () -> new CardKeyPairGeneration().generateKeyPair("54321"));
        assertTrue(error.getMessage().contains("CKR_PIN_INCORRECT"), error.getMessage());
    }
}
