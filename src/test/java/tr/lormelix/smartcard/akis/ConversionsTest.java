package tr.lormelix.smartcard.akis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The BER lengths of the TLV helpers: a short length byte, 0x81 with one byte, 0x82 with two. */
class ConversionsTest {

    /** asn1BerTlvDecoder: a short length of 0x51, 0x81 0x80 and 0x82 0x01 0x2C, alone or nested in a SEQUENCE. */
    @Test
    void berTlvDecoderReadsEachLengthForm() {
        byte[] value = value(81);
        assertArrayEquals(value, Conversions.asn1BerTlvDecoder(element(0x04, value, 0x51), (byte) 0x04));
        value = value(128);
        assertArrayEquals(value, Conversions.asn1BerTlvDecoder(element(0x04, value, 0x81, 0x80), (byte) 0x04));
        value = value(300);
        byte[] octets = element(0x04, value, 0x82, 0x01, 0x2C);
        assertArrayEquals(value, Conversions.asn1BerTlvDecoder(octets, (byte) 0x04));
        assertArrayEquals(value, Conversions.asn1BerTlvDecoder(element(0x30, octets, 0x82, 0x01, 0x30), (byte) 0x04));
    }

    /** asn1encoder: the value of an INTEGER, without its tag and length bytes, short or long. */
    @Test
    void integerValueWithoutHeader() {
        assertEquals("010001", Conversions.asn1encoder(element(0x02, new byte[] { 1, 0, 1 }, 0x03)));
        byte[] modulus = value(257);
        assertEquals(Conversions.hexBytetoHexString(modulus), Conversions.asn1encoder(element(0x02, modulus, 0x82, 0x01, 0x01)));
    }

    private static byte[] value(int length) {
        byte[] value = new byte[length];
        for (int i = 0; i < length; i++) {
            value[i] = (byte) (i + 1);
        }
        return value;
    }

    private static byte[] element(int tag, byte[] value, int... length) {
        byte[] element = new byte[1 + length.length + value.length];
        element[0] = (byte) tag;
        for (int i = 0; i < length.length; i++) {
            element[1 + i] = (byte) length[i];
        }
        System.arraycopy(value, 0, element, 1 + length.length, value.length);
        return element;
    }
}
