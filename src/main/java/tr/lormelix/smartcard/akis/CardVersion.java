package tr.lormelix.smartcard.akis;

/**
 * Enumeration to define the card version.
 * 
 */
public enum CardVersion
{
    VERSION12, VERSION20, VERSION25,
}
