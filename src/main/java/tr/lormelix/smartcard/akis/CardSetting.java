package tr.lormelix.smartcard.akis;

/**
 * Holds the card settings.
 * 
 */
public class CardSetting
{
	public CardVersion cardVersion;
  public String terminalName;
  public long slotId;

  /**
   * Creates an instance of CardSetting.
   * @param cardVersion The card version.
   * @param terminalName The smart cards terminal name.
   * @param slotId Terminals slot ID.
   */
	public CardSetting(CardVersion cardVersion, String terminalName, long slotId)
	{
		this.cardVersion = cardVersion;
		this.terminalName = terminalName;
		this.slotId = slotId;
	}
}
