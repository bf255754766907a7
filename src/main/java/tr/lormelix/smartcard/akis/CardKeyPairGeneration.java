package tr.lormelix.smartcard.akis;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.*;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.UnsupportedEncodingException;

import tr.lormelix.enums.LogType;
import tr.lormelix.smartcard.EtugramContext;
import tr.lormelix.utils.BaseUtil;

/**
 * Creates a fixed RSA 2048 key pair as objects on the card
 */
public class CardKeyPairGeneration{

	private PKCS11 wrapper;
	protected CardSetting cardSetting;

	public byte[] RSAp2048;
	public byte[] RSAq2048;
	public byte[] RSAdP2048;
	public byte[] RSAdQ2048;
	public byte[] RSAQinv2048;
	public byte[] RSA2048mod;
	public byte[] RSA2048prv;
	public byte[] RSA2048pubExponent;

	CK_ATTRIBUTE[] rsa2048PrivateKeyTemplate;
	CK_ATTRIBUTE[] rsa2048PublicKeyTemplate;

	public CK_ATTRIBUTE generateCK_ATTRIBUTE(long type, Object pValue) {
		CK_ATTRIBUTE ck_attribute = new CK_ATTRIBUTE();
		ck_attribute.type = type;
		ck_attribute.pValue = pValue;
		return ck_attribute;
	}
	
	/**
	 * Builds the key templates for the connected card type and loads the wrapper
	 */
	public CardKeyPairGeneration() 
	{
		BaseUtil.printLog(LogType.INFO, "CardKeyPairGenerate" );
		
		try {
			RSAp2048 = Conversions.hexStringtohexByte("F1C01CD3A6E9E1A2B40415B8412E9BF66D945DCD5DE5F4148E5F06448D446F578B08FE77E48780A8CC639D6C53BA266F7076076794169F8DB6998F84815B14960CFC8BDFE1B7688A8D9CC984CB8ACD8851E6C71F771E3BFD821EEB21F39CE2CA51E8BBB6C4268FD691EFAF40BC0A8989FC299168912EFFE4490C7AC27BA9D869");
			RSAq2048 = Conversions.hexStringtohexByte("B5591E3666431F38C6E74EF410FE3C66AE1C74B76B8783F24799AD37198D093E17358DDB9BE1536BD420709D9AD818A373306456B7B73276AEDEBF339EB0869B292F6326C89788BEF63EAC1F923476C686745A280A06443F3BF1F1D646BA3A3032475EEEC08E2CB7C70E0406CF2EEBB933692AFDD3B51B76305B29A2B9A87A03");
			RSAdP2048 = Conversions.hexStringtohexByte("E8EC58D9F47053DE17E3F7A957E43890EE738D0D59F33D80B0CC0D95EF2688C0A84D3A20FA2734676EC66BDEFBACD76B77C7C0CAA37C48AE99C8CAE6B85BB13201C13263BB6EA3631B9E7CEB5DD196C649633967AFB589C76F9FAA9D43C35D1FE25B82C14DAC79DA1B31FC813AAC4C688E74DE8D09956727E4DA094D6928F441");
			RSAdQ2048 = Conversions.hexStringtohexByte("4B411C247EF343B58FF4D4F2BB4A854E26DA7024DD5E7306CB679E55CB2897B9487054D9D929FC3036EAEF50B7BD0D1C66E4A1FECA661F6ED8CA5E95D13877E35387F2A15984689EB618F3DC7613876682CD2DCC87BC69FDC3A67730F050BF6CD8B07D589E57617F31FF42F4806D7C2C728525EE07389498CB20497AD9886C79");
			RSAQinv2048 = Conversions.hexStringtohexByte("654C7D4FE488DCA7304BC3960979705ACF13A49B21A9F836005DFC0A17AA59DC04FF161CEB670799370C547C712E14C6A78B14E059F388A0E228D7A12C9AC9FB6D5F034FC24D6B83130D4898BD6644131685DE1C22B0611EA3F22E0F215DE36AE8BF0B56C2F2550FEBAE5E50D3DDF9171D61B3CD135FC0B6045DCCCB98F02F0B");
			RSA2048mod = Conversions.hexStringtohexByte("AB40FCB38D11344BD9DCF605B75C26B03FD6761AC8C971A5307D2C32D5581FB0E3F717758CB155D94CA8CD15D9F77D3A2D43D1778132B4B292EEEF882A2F62E8594624D6402E764C38CE9337D6303C6DAD4E1D3D1B99555703E10B5BF97B8711C3F268A0F49D5DAF48E49B251E978808C81D43C387A5ABED23C1F3AAE74E6A2387F73311D82AEE49C89EEF382D1667197F503CA9637013F97D1687DF91C5547A7AD7A1E67E887560B606B4B4616C87A457CAB48D1489BDBD79FE213C257CC9DC3C240127891210C7B5290A21DEAAF5A4E015B9543FA8FD648FC43063EBDBA6BFE9AEF08A60926E10FA2F3B4715D79956C27332B4CB54359DFB1BC7824A07933B");
			RSA2048pubExponent = Conversions.hexStringtohexByte("010001");
			RSA2048prv = Conversions.hexStringtohexByte("0004ab69f88f6127b6e5c2e3a676407a01964c07be653930f31b265e9d283a15eb21dc2bf495988449bf905ebf38c949cddb4c1d1b1017ccdb8dac1c35ef48897ee2684a3ad9572afc9b13eee9b7da6adb66bd5988c006e74fcf1844d206347b135def6f30ec5a9a225c6f775784c506fd8e4f55f8afeb318beeccac133de962757807356b28fad18d8f6ad4dd4963d2f38a17dfb20dcd0269946af8ce9caa77957ede75bb2358c3722aa7fc596b764e4241137834c33e7488006a41ba3dd7bf390499a60ce56616a6bf3b69501ec2ce7c150bde77827e6457409d8e29c29665974f542d0ae77fdd063dd4f6eb5de14004949db03c2508eb7e69bbfab5214a6bf1");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	  
		BaseUtil.printLog(LogType.INFO, "Creating RSA2048 private key template" );
		
		// card type 1: AKIS, 0: SafeSign
		if (EtugramContext.getCardType() == 1)
		{
		rsa2048PrivateKeyTemplate = new CK_ATTRIBUTE[]{
				// 0 Class
				generateCK_ATTRIBUTE(CKA_CLASS, (long) CKO_PRIVATE_KEY),  
				// 1 Token
				generateCK_ATTRIBUTE(CKA_TOKEN, true),
				// 2 Private
				generateCK_ATTRIBUTE(CKA_PRIVATE, true),
				// 3 Label
				generateCK_ATTRIBUTE(CKA_LABEL, "RSA2048PrivateKey"),
				// 4 Decrypt
				generateCK_ATTRIBUTE(CKA_DECRYPT, true),
				// 5 Sign
				generateCK_ATTRIBUTE(CKA_SIGN, true),
				// 6 Key ID
				generateCK_ATTRIBUTE(CKA_ID, "RSA2048"), 
				// 7 Prime p
				generateCK_ATTRIBUTE(CKA_PRIME_1, RSAp2048), 
				// 8 Prime q
				generateCK_ATTRIBUTE(CKA_PRIME_2, RSAq2048),	
				// 9 Prime exponent dp
				generateCK_ATTRIBUTE(CKA_EXPONENT_1, RSAdP2048),
				// 10 Prime exponent dq
				generateCK_ATTRIBUTE(CKA_EXPONENT_2, RSAdQ2048),
				// 11 CRT q-isnv
				generateCK_ATTRIBUTE(CKA_COEFFICIENT, RSAQinv2048),
				// 12 Modulus
				generateCK_ATTRIBUTE(CKA_MODULUS, RSA2048mod),
				// 13 Key Type // RSA
				generateCK_ATTRIBUTE(CKA_KEY_TYPE, 0L) // 0L = RSA
				
		};
		
		
		rsa2048PublicKeyTemplate = new CK_ATTRIBUTE[]{
					// 0 Class
					generateCK_ATTRIBUTE(CKA_CLASS, (long) CKO_PUBLIC_KEY),
					// 1 Token
					generateCK_ATTRIBUTE(CKA_TOKEN, true),
					// 2 Private 
					generateCK_ATTRIBUTE(CKA_PRIVATE, true),
					// 3 Label
					generateCK_ATTRIBUTE(CKA_LABEL, "RSA2048PublicKey"),
					// 4 Decrypt  
					generateCK_ATTRIBUTE(CKA_DECRYPT, true),
					// 5 Sign 
					generateCK_ATTRIBUTE(CKA_SIGN, true),
					//6 ID   
					generateCK_ATTRIBUTE(CKA_ID, "RSA2048"),
					// 7 Public Exponent  
					generateCK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, RSA2048pubExponent), 
					// 8Modulus
					generateCK_ATTRIBUTE(CKA_MODULUS, RSA2048mod),
					// 9 Key Type
					generateCK_ATTRIBUTE(CKA_KEY_TYPE, 0L)  // RSA
		};

		}
		else if (EtugramContext.getCardType() == 0)
		{
			
				rsa2048PrivateKeyTemplate = new CK_ATTRIBUTE[]{
							
						// 0 Class
						generateCK_ATTRIBUTE(CKA_CLASS, (long) CKO_PRIVATE_KEY), 
						// 1 Token
						generateCK_ATTRIBUTE(CKA_TOKEN, false), 	
						// 2 Private
						generateCK_ATTRIBUTE(CKA_PRIVATE, true),		
						// 3 Modifiable
						generateCK_ATTRIBUTE(CKA_MODIFIABLE, true),		
						// 4 Key ID
						generateCK_ATTRIBUTE(CKA_ID, "SafeSign2048"),	
						// 5 Sensitive
						generateCK_ATTRIBUTE(CKA_SENSITIVE, true),	
						// 6 Decrypt
						generateCK_ATTRIBUTE(CKA_DECRYPT, true),	
						// 7 Sign
						generateCK_ATTRIBUTE(CKA_SIGN, true),
						// 8 Sign recover
						generateCK_ATTRIBUTE(CKA_SIGN_RECOVER, true),
						// 9 Unwrap
						generateCK_ATTRIBUTE(CKA_UNWRAP, true),
						// 10 Extractable
						generateCK_ATTRIBUTE(CKA_EXTRACTABLE, true), 	
						// 11 Key Type 
						generateCK_ATTRIBUTE(CKA_KEY_TYPE, 0L), // 0L = RSA,  
						// 12 Modulus
						generateCK_ATTRIBUTE(CKA_MODULUS, RSA2048mod) , 
						// 13 Prime p
						generateCK_ATTRIBUTE(CKA_PRIME_1, RSAp2048), 
						// 14 Prime q
						generateCK_ATTRIBUTE(CKA_PRIME_2, RSAq2048),	
						// 15 Prime exponent dp
						generateCK_ATTRIBUTE(CKA_EXPONENT_1, RSAdP2048),
						// 16 Prime exponent dq				
						generateCK_ATTRIBUTE(CKA_EXPONENT_2, RSAdQ2048),
						// 17 CRT q-isnv
						generateCK_ATTRIBUTE(CKA_COEFFICIENT, RSAQinv2048),
						// 18 Allowed mechanisms (0x40000600)
						generateCK_ATTRIBUTE(1073743360L, 1L)	
						
				};
				
				rsa2048PublicKeyTemplate = new CK_ATTRIBUTE[]{
							// 0 Class
							generateCK_ATTRIBUTE(CKA_CLASS, (long) CKO_PUBLIC_KEY),
							// 1 Token
							generateCK_ATTRIBUTE(CKA_TOKEN, true),
							// 2 Label
							generateCK_ATTRIBUTE(CKA_LABEL, "SafeSignPubKey"),
							// 3 Decrypt
							generateCK_ATTRIBUTE(CKA_DECRYPT, true),
							//4 ID   
							generateCK_ATTRIBUTE(CKA_ID, "SafeSign2048"),
							// 5 Public Exponent  
							generateCK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, RSA2048pubExponent), 
							// 6 Modulus
							generateCK_ATTRIBUTE(CKA_MODULUS, RSA2048mod),
							// 7 Key Type
							generateCK_ATTRIBUTE(CKA_KEY_TYPE, 0L)  // RSA
				};
			}


		cardSetting = new CardSetting(CardVersion.VERSION25, "Omnikey", 1);
	    BaseUtil.printLog(LogType.INFO, "Getting wrapper library");
		wrapper = CPkcs11.getWrapper();
		
	}

	/**
	 * Opens a read/write session on the first slot with a token and logs in as user.
	 * Returns the session handle, or -1 on failure.
	 */
	private long login(String pin)
	{
		try {
			long[] slotIDList = wrapper.C_GetSlotList(true);

			long sessionHandle = wrapper.C_OpenSession(slotIDList[0], CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);			
			wrapper.C_Login(sessionHandle, 1, pin.toCharArray(), false);
			return sessionHandle;
		} catch (PKCS11Exception e) {
			if (e.getMessage().equalsIgnoreCase("CKR_USER_ALREADY_LOGGED_IN"))
			{
				System.out.println("");
			}
			else
			{
				e.printStackTrace();
			}			
		} 
		

		return -1;
	}
	
	
	/**
	 * key pair generation method
	 */
	public void generateKeyPair(String pin){

		long sessionHandle = 0;
		
		if (EtugramContext.getCardType() == 1)
		{
			BaseUtil.printLog(LogType.INFO, "AKIS card is connected" );
			sessionHandle = login(pin);
		}
		else if (EtugramContext.getCardType() == 0)
		{
			BaseUtil.printLog(LogType.INFO, "SafeSign card is connected" );
			sessionHandle = login(pin);
		}
		
		//creating RSA2048 private key object
		try {
			BaseUtil.printLog(LogType.INFO, "Creating private object" );			     
			CK_MECHANISM ckMechanism = new CK_MECHANISM();
			ckMechanism.mechanism = Mechanism.RSA_PKCS_KEY_PAIR_GEN.getMechanismCode();

			wrapper.C_CreateObject(sessionHandle, rsa2048PrivateKeyTemplate, false);
			
			//creating RSA2048 public key object
			BaseUtil.printLog(LogType.INFO, "Creating public object" );		
			wrapper.C_CreateObject(sessionHandle, rsa2048PublicKeyTemplate, false);		
			
			BaseUtil.printLog(LogType.INFO, "Key pair has been generated");
		} catch (PKCS11Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	
}
