/*
 * Stand-in for the card reader, written from the project's callers (SecurityUtil.findCardTypes):
 * a javax.smartcardio provider whose TerminalFactory of type "StandIn" lists one reader per path of
 * the system property card.file ("Stand-in Reader 0", "Stand-in Reader 1", ...), none when it is
 * unset or empty. A reader holds a card while its file exists; the card's ATR is the file's "atr".
 * It takes no APDUs: the program talks to the card through PKCS#11 (standin.SmartCard).
 *
 * Registered with no code in the program: stubs/java.security names it as security.provider.13
 * and selects its type as javax.smartcardio.TerminalFactory.DefaultType.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class ReaderProvider extends Provider {

    public static final String TYPE = "StandIn";

    private static final long POLL_MILLIS = 200;

    public ReaderProvider() {
        super("StandInReader", "1.0", "Stand-in card readers for the card files named by card.file");
        put("TerminalFactory." + TYPE, Factory.class.getName());
    }

    public static class Factory extends TerminalFactorySpi {

        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Terminals();
        }
    }

    /** The readers of card.file as it is at each call. */
    static class Terminals extends CardTerminals {

        // card presence per reader name, as seen by the last waitForChange, and the one before it
        private Map<String, Boolean> seen = new HashMap<>();

        private Map<String, Boolean> before = new HashMap<>();

        private static List<Reader> readers() {
            List<String> paths = SmartCard.paths();
            List<Reader> readers = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                readers.add(new Reader("Stand-in Reader " + i, paths.get(i)));
            }
            return readers;
        }

        private static Map<String, Boolean> presence() {
            Map<String, Boolean> presence = new HashMap<>();
            for (Reader reader : readers()) {
                presence.put(reader.getName(), reader.isCardPresent());
            }
            return presence;
        }

        @Override
        public synchronized List<CardTerminal> list(State state) throws CardException {
            List<CardTerminal> listed = new ArrayList<>();
            for (Reader reader : readers()) {
                boolean present = reader.isCardPresent();
                boolean wasPresent = Boolean.TRUE.equals(before.get(reader.getName()));
                boolean nowSeen = Boolean.TRUE.equals(seen.get(reader.getName()));
                boolean take;
                switch (state) {
                case CARD_PRESENT:
                    take = present;
                    break;
                case CARD_ABSENT:
                    take = !present;
                    break;
                case CARD_INSERTION:
                    take = nowSeen && !wasPresent;
                    break;
                case CARD_REMOVAL:
                    take = !nowSeen && wasPresent;
                    break;
                default:
                    take = true;
                }
                if (take) {
                    listed.add(reader);
                }
            }
            return listed;
        }

        @Override
        public synchronized boolean waitForChange(long timeout) throws CardException {
            long end = System.currentTimeMillis() + timeout;
            while (true) {
                Map<String, Boolean> now = presence();
                if (!now.equals(seen)) {
                    before = seen;
                    seen = now;
                    return true;
                }
                // A timeout of zero or below waits with no end here, where CardTerminals waits
                // without end only on zero and throws IllegalArgumentException for a negative
                // timeout.
                if (timeout > 0 && System.currentTimeMillis() >= end) {
                    return false;
                }
                sleep();
            }
        }
    }

    static class Reader extends CardTerminal {

        private final String name;

        private final String path;

        Reader(String name, String path) {
            this.name = name;
            this.path = path;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isCardPresent() {
            return new File(path).isFile();
        }

        /** protocol "*" gives T=1. */
        @Override
        public Card connect(String protocol) throws CardException {
            if (!isCardPresent()) {
                throw new CardNotPresentException("No card in " + name);
            }
            try {
                // Any protocol other than "*" is passed on unchecked, where CardTerminal.connect
                // throws IllegalArgumentException for an invalid protocol specification.
                return new StandInCard(new ATR(SmartCard.atr(path)), "*".equals(protocol) ? "T=1" : protocol);
            } catch (IOException | RuntimeException e) {
                throw new CardException("Cannot read the card of " + name + ": " + e.getMessage());
            }
        }

        @Override
        public boolean waitForCardPresent(long timeout) throws CardException {
            return waitFor(true, timeout);
        }

        @Override
        public boolean waitForCardAbsent(long timeout) throws CardException {
            return waitFor(false, timeout);
        }

        private boolean waitFor(boolean present, long timeout) throws CardException {
            long end = System.currentTimeMillis() + timeout;
            while (isCardPresent() != present) {
                // Here too a negative timeout waits with no end, where CardTerminal throws
                // IllegalArgumentException for it.
                if (timeout > 0 && System.currentTimeMillis() >= end) {
                    return false;
                }
                sleep();
            }
            return true;
        }

        @Override
        public String toString() {
            return "Stand-in reader " + name + " (" + path + ")";
        }
    }

    static class StandInCard extends Card {

        private final ATR atr;

        private final String protocol;

        StandInCard(ATR atr, String protocol) {
            this.atr = atr;
            this.protocol = protocol;
        }

        @Override
        public ATR getATR() {
            return atr;
        }

        @Override
        public String getProtocol() {
            return protocol;
        }

        /**
         * A javax.smartcardio Card returns the channel to its basic logical channel here; this
         * card has none and throws instead.
         */
        @Override
        public CardChannel getBasicChannel() {
            throw new UnsupportedOperationException("The stand-in card takes no APDUs");
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("The stand-in card takes no APDUs");
        }

        /**
         * Both exclusive-access methods do nothing in this stub, so no other user of the card is
         * held off, unlike Card.beginExclusive, which asks for exclusive access until
         * endExclusive.
         */
        @Override
        public void beginExclusive() throws CardException {
        }

        @Override
        public void endExclusive() throws CardException {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("The stand-in card takes no control commands");
        }

        /**
         * Disconnect does nothing here, so the card stays usable afterwards, where the methods of
         * a javax.smartcardio Card throw IllegalStateException once it has been disconnected.
         */
        @Override
        public void disconnect(boolean reset) throws CardException {
        }
    }

    private static void sleep() throws CardException {
        try {
            Thread.sleep(POLL_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CardException("Interrupted while waiting for the card");
        }
    }
}
