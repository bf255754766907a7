package tr.lormelix.smartcard.akis;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.*;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateCrtKey;

import org.bouncycastle.util.BigIntegers;

import tr.lormelix.enums.LogType;
import tr.lormelix.smartcard.EtugramContext;
import tr.lormelix.utils.BaseUtil;

/**
 * Creates a new RSA 2048 key pair as objects on the card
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
			// a new key pair for each card: unsigned big-endian parts of the card's fixed lengths
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
			RSAp2048 = BigIntegers.asUnsignedByteArray(128, key.getPrimeP());
			RSAq2048 = BigIntegers.asUnsignedByteArray(128, key.getPrimeQ());
			RSAdP2048 = BigIntegers.asUnsignedByteArray(128, key.getPrimeExponentP());
			RSAdQ2048 = BigIntegers.asUnsignedByteArray(128, key.getPrimeExponentQ());
			RSAQinv2048 = BigIntegers.asUnsignedByteArray(128, key.getCrtCoefficient());
			RSA2048mod = BigIntegers.asUnsignedByteArray(256, key.getModulus());
			RSA2048pubExponent = BigIntegers.asUnsignedByteArray(3, key.getPublicExponent());
			RSA2048prv = BigIntegers.asUnsignedByteArray(257, key.getPrivateExponent());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	  
		BaseUtil.printLog(LogType.INFO, "Creating RSA2048 private key template" );
		
		// card type 1: AKIS, 0: SafeSign
		if (EtugramContext.getCardType() == 1)
		{
		rsa2048PrivateKeyTemplate = new CK_ATTRIBUTE[]{
				// 0 Class
				generateCK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY),  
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
				generateCK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA)
				
		};
		
		
		rsa2048PublicKeyTemplate = new CK_ATTRIBUTE[]{
					// 0 Class
					generateCK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY),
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
					generateCK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA)
		};

		}
		else if (EtugramContext.getCardType() == 0)
		{
			
				rsa2048PrivateKeyTemplate = new CK_ATTRIBUTE[]{
							
						// 0 Class
						generateCK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY), 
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
						generateCK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA),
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
							generateCK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY),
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
							generateCK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA)
				};
			}


		cardSetting = new CardSetting(CardVersion.VERSION25, "Omnikey", 1);
	    BaseUtil.printLog(LogType.INFO, "Getting wrapper library");
		wrapper = CPkcs11.getWrapper();
		
	}

	/**
	 * Opens a read/write session on the first slot with a token and logs in as user.
	 * Returns the session handle, also when the user is already logged in; any other failure
	 * closes the session and throws.
	 */
	private long login(String pin)
	{
		long sessionHandle = 0;
		try {
			long[] slotIDList = wrapper.C_GetSlotList(true);

			sessionHandle = wrapper.C_OpenSession(slotIDList[0], CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);			
			wrapper.C_Login(sessionHandle, CKU_USER, pin.toCharArray(), false);
			return sessionHandle;
		} catch (PKCS11Exception e) {
			if (e.getMessage().equalsIgnoreCase("CKR_USER_ALREADY_LOGGED_IN"))
			{
				System.out.println("");
			}
			else
			{
				closeSession(sessionHandle);
				throw new RuntimeException(e);
			}			
		} 
		

		return sessionHandle;
	}

	private void closeSession(long sessionHandle)
	{
		try {
			if (sessionHandle != 0)
				wrapper.C_CloseSession(sessionHandle);
		} catch (PKCS11Exception e) {
			e.printStackTrace();
		}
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
		} finally {
			closeSession(sessionHandle);
		}
	}
	
	
}
