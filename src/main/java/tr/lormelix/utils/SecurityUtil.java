/*
 * Detects the inserted smart card by its ATR, loads a PKCS#11 library chosen for that card type,
 * and then works on the token through one PKCS#11 session kept in the shared context. The token
 * work covers login and logout, PIN and PUK changes, key and certificate lookup, certificate
 * import and removal, and signing. findCardTypes must run before initSecurityModules, because the
 * card type it stores picks the library. initSecurityModules must succeed before the session-based
 * methods, which all read the session from the context. Most failures are rethrown as
 * EtugramCardException with a numeric code, while some methods log and return null or false
 * instead.
 */
package tr.lormelix.utils;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

import tr.lormelix.clm.response.CLMResponse;
import tr.lormelix.clm.response.Result;
import tr.lormelix.enums.LogType;
import tr.lormelix.impl.PKCS11ModuleService;
import tr.lormelix.smartcard.EtugramCardException;
import tr.lormelix.smartcard.EtugramContext;

/**
 * The class has no instance fields, so changePin, getSignedData and encodeSignature are instance
 * methods only in form and share no object state.
 */
public class SecurityUtil {

	/**
	 * ATR hex strings that mark card type 1. setATRList refills them on each findCardTypes call.
	 * Entries are trimmed before comparison, so a leading space in an entry does not stop a match.
	 */
	private static String[] akisAtrList = null;
	/**
	 * ATR hex strings that mark card type 0. They are compared exactly, without trimming.
	 */
	private static String[] safeAtrList = null;

	/**
	 * Rebuilds both lists from scratch on each call. The try only turns an unexpected failure into
	 * a CARD_SET_ATRCODE_LIST error.
	 */
	private static void setATRList() throws EtugramCardException {
		try {
			// The array is sized for indices 0 to 20, so adding an entry means raising this size
			// as well.
			akisAtrList = new String[21];
			akisAtrList[0] = "3BBA11008131FE4D55454B41452056312E30AE";
			akisAtrList[1] = " 3B9F968131FE45806755454B41451112318073B3A180E9";
			akisAtrList[2] = "3B9F968131FE45806755454B41451212318073B3A180EA";
			akisAtrList[3] = " 3B9F968131FE45806755454B41451213318073B3A180EB";
			akisAtrList[4] = "3B9F968131FE45806755454B41451252318073B3A180AA";
			akisAtrList[5] = "3B9F968131FE45806755454B41451253318073B3A180AB";
			akisAtrList[6] = "3B9F158131FE45806755454B41451221318073B3A1805A";
			akisAtrList[7] = "3B9F968131FE45806755454B41451221318073B3A180D9";
			akisAtrList[8] = "3B9F138131FE45806755454B41451221318073B3A1805C";
			akisAtrList[9] = "3B9F138131FE45806755454B41451261318073B3A1801C";
			akisAtrList[10] = "3B9F158131FE45806755454B41451261318073B3A1801A";
			akisAtrList[11] = "3B9F968131FE45806755454B41451261318073B3A18099";
			akisAtrList[12] = " 3B9F968131FE458065544320201231C073F621808105B3";
			akisAtrList[13] = "3B9F968131FE45806755454B41451292318073B3A1806A";
			akisAtrList[14] = "3B9F968131FE45806755454B41451293318073B3A1806B";
			akisAtrList[15] = "3B9F968131FE45806755454B41451312318073B3A180EB";
			akisAtrList[16] = " 3B9F968131FE45806755454B414512A4318073B3A1805C";
			akisAtrList[17] = "3B9F968131FE45806755454B414512A5318073B3A1805D";
			akisAtrList[18] = "3B9F978131FE458065544312210031C073F62180810593";
			akisAtrList[19] = "3B9F978131FE4580655443D2210831C073F6218081035D";
			akisAtrList[20] = "3B9F978131FE4580655443D2210831C073F6218081055B";

			safeAtrList = new String[4];
			safeAtrList[0] = "3BF2180002C10A31FE58C80874";
			safeAtrList[1] = "3BBB1800C01031FE4580670412B00303000081053C";
			safeAtrList[2] = "3BFA1800FF8131FE454A434F5032315632333165";
			safeAtrList[3] = "3BF81800FF8131FE454A434F507632343143";

		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.CARD_SET_ATRCODE_LIST,
					"Can't be set ATR code list caused by : " + ex.getMessage());
		}
	}

	/**
	 * Scans every reader and connects to each one that holds a card, then requires exactly one
	 * connected card. That card's ATR, as upper-case hex, is matched against the two lists to set
	 * the card type and model in the context. Throws when no reader is listed, when no card
	 * connects, or when more than one connects. An ATR that matches neither list is only logged.
	 */
	public static void findCardTypes() throws EtugramCardException {
		setATRList();
		List<CardTerminal> terminals = null;

		try {
			// The one-second pause comes before listing. Any failure here is only logged and ends
			// in the "no card" error further down, because terminals stays null.
			TerminalFactory factory = TerminalFactory.getDefault();
			Thread.sleep(1000);
			terminals = factory.terminals().list();
		} catch (Exception ex) {
			BaseUtil.printLog(LogType.ERROR, "Terminal can't be operation caused by : " + ex.getMessage());
		}
		if (terminals != null && !terminals.isEmpty()) {
			if (terminals.size() > 0) {
				BaseUtil.printLog(LogType.INFO, "Terminals counts is: " + terminals.size());
				int insertedCardCount = 0;
				Card insertedCard = null;
				boolean isCardPresent;
				for (int i = 0; i < terminals.size(); i++) {
					CardTerminal terminal = terminals.get(i);
					// Reset for each reader, so one reader's result never carries over to the
					// next.
					isCardPresent = false;
					try {
						isCardPresent = terminal.isCardPresent();
					} catch (CardException ex) {
						throw new EtugramCardException(EtugramCardException.CARD_PRESENT_ERROR,
								"Kart ATR Durum Bilgisi Alınırken Hata!");
					}
					if (isCardPresent) {
						// The name of the last reader holding a card is the one left in the
						// context, even when connecting to it later fails.
						EtugramContext.setTerminalName(terminal.getName());
						BaseUtil.printLog(LogType.INFO, terminal.getName() + " is present");
						// Readers whose name contains "Windows" are reported as present but are
						// never connected, so they never raise insertedCardCount.
						if (!terminal.getName().contains("Windows")) {
							Card card = null;
							// retry the connection up to 10 times
							for (int j = 0; j < 10; j++) {
								try {
									// "*" lets the platform pick any protocol. With ten attempts
									// and a 1.2 s sleep after each failure, a reader that never
									// accepts costs about 12 s before the loop moves on.
									card = terminal.connect("*");
									BaseUtil.printLog(LogType.INFO, "Connected to Terminal " + terminal.getName());
									break;
								} catch (Exception ex) {
									BaseUtil.printLog(LogType.ERROR, "Connect fail to Terminal " + terminal.getName()
											+ " " + ex.getMessage());
									try {
										Thread.sleep(1200);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							if (card != null) {
								// Only the most recently connected card is kept. A count above one
								// is rejected below anyway, so the earlier cards are not needed.
								insertedCard = card;
								insertedCardCount++;

							} else {
								BaseUtil.printLog(LogType.WARN, "Token not present in inserted Card!");
							}
						}
					}
				}
				if (insertedCardCount > 1) {
					BaseUtil.printLog(LogType.ERROR, "Bilgisayarınızda birden fazla akıllı kart algılandı");
					throw new EtugramCardException(EtugramCardException.ANY_CARD_INSERTED,
							"Bilgisayarınızda birden fazla akıllı kart algılandı");
				} else if (insertedCardCount == 1) {
					// The ATR bytes become upper-case hex so they can be compared with the
					// upper-case list entries.
					String atrCode = BaseUtil.bin2hex(insertedCard.getATR().getBytes()).toUpperCase();
					BaseUtil.printLog(LogType.INFO, "ATR: " + atrCode);
					for (String item : akisAtrList) {
						if (item.trim().equals(atrCode)) {
							EtugramContext.setCardType(1);
							EtugramContext.setHardTokenModel("AKIS");
							try {
								// disconnect(true) resets the card while releasing the connection,
								// before the method returns with type 1 set.
								insertedCard.disconnect(true);
							} catch (CardException e) {
								e.printStackTrace();
							}
							return;
						}
					}
					for (String item : safeAtrList) {
						if (item.equals(atrCode)) {
							EtugramContext.setCardType(0);
							EtugramContext.setHardTokenModel("Safesign/StarCOS");
							return;
						}
					}
					// Neither list matched, so the card type already in the context is what
					// initSecurityModules will see.
					BaseUtil.printLog(LogType.INFO, "70: Kart Tipi Tesbit Edilemedi!");
				} else if (insertedCardCount == 0) {
					// Cards were present but none connected: either every connect attempt failed,
					// or only readers named with "Windows" held cards.
					BaseUtil.printLog(LogType.ERROR, "İmza SimCard ile Bağlantı Sağlanamadı!");
					throw new EtugramCardException(EtugramCardException.ANY_CARD_INSERTED, "Sim kart hatası!");
				}

			}
		} else {
			String errorMessage = "Takılı kart bulunamadı!";
			BaseUtil.printLog(LogType.ERROR, errorMessage);
			throw new EtugramCardException(EtugramCardException.ANY_CARD_INSERTED, errorMessage);

		}
	}

	/**
	 * Registers Bouncy Castle, picks the PKCS#11 library path from the card type and operating
	 * system, loads the module and its tokens, then probes for the public key. Returns ERR_OK on
	 * success. Returns PUBLIC_KEYS_NOT_EXIST when the probe's message contains "Public Key not
	 * found", and PUBLICKEY_SEARCHING_FAILED for other probe errors. Failures before the probe are
	 * thrown as CARD_SLOT_NOT_DETECTED.
	 */
	public static int initSecurityModules() throws EtugramCardException {
		try {
			// Security.addProvider returns -1 and adds nothing when the provider is already
			// installed. Repeated calls, such as the reload inside loginSession, therefore
			// register no duplicate.
			Security.addProvider(new BouncyCastleProvider());
			// Only card type 0 gets its own library; card type 1 and any other value fall through
			// to the default branch.
			switch (EtugramContext.getCardType()) {
			case 0:
				// Any operating system name other than "windows", ignoring case, gets an absolute
				// dylib path under /usr/local/lib.
				if (EtugramContext.getOperatingSystem().equalsIgnoreCase("windows")) {
					EtugramContext.setPkcs11Lib("aetpkss1.dll");
				} else {
					EtugramContext.setPkcs11Lib("/usr/local/lib/libaetpkss1.dylib");
				}
				break;

			default:
				if (EtugramContext.getOperatingSystem().equalsIgnoreCase("windows")) {
					EtugramContext.setPkcs11Lib("akisp11.dll");
				} else {
					EtugramContext.setPkcs11Lib("/usr/local/lib/libakisp11.dylib");
				}
				break;
			}
			BaseUtil.printLog(LogType.INFO, "PKCS11 Library Path: " + EtugramContext.getPkcs11Lib());
			// The chosen library name is copied into the path field as well.
			EtugramContext.setPkcs11Path(EtugramContext.getPkcs11Lib());
			PKCS11ModuleService pkcs11ModuleService = new PKCS11ModuleService();
			// Its result is passed to initializePKCS11Module, so the wrapper copy has to happen
			// first.
			boolean isWrapperCopied = pkcs11ModuleService.copyWrapperLibrary();
			pkcs11ModuleService.initializePKCS11Module(isWrapperCopied);
			pkcs11ModuleService.findTokens();
			try {
				// Used only as a probe: the returned key is discarded. When a key is found,
				// getPublicKey also stores its label as the public key id in the context.
				getPublicKey();
			} catch (Exception e) {
				BaseUtil.printLog(LogType.ERROR, e.getMessage());
				if (e.getMessage().contains("Public Key not found")) {
					return EtugramCardException.PUBLIC_KEYS_NOT_EXIST;
				} else {
					return EtugramCardException.PUBLICKEY_SEARCHING_FAILED;
				}
			}
		} catch (Exception ex) {
			BaseUtil.printLog(LogType.ERROR, ex.getMessage());
			throw new EtugramCardException(EtugramCardException.CARD_SLOT_NOT_DETECTED, ex.getMessage());
		}
		return EtugramCardException.ERR_OK;
	}
	

	/**
	 * Copies a bundled native library from the /library/ resource folder into a fixed folder under
	 * APPDATA, then points the context's PKCS#11 library at it. A file of the same name that
	 * already exists is reused without comparing contents. Throws IOException when APPDATA is not
	 * set and FileNotFoundException when the resource is missing.
	 */
	public static void extractAndSetLibrary(String libFileName) throws Exception {
		String appDataPath = System.getenv("APPDATA");
		if (appDataPath == null) {
			throw new IOException("APPDATA environment variable not found.");
		}

		File targetDir = new File(appDataPath, "LormelixNativeLibs");
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}

		File targetFile = new File(targetDir, libFileName);

		if (targetFile.exists()) {
			BaseUtil.printLog(LogType.INFO, "DLL already exists, using existing file: " + targetFile.getAbsolutePath());
		} else {
			try (InputStream in = SecurityUtil.class.getResourceAsStream("/library/" + libFileName)) {
				if (in == null) {
					throw new FileNotFoundException("Native library not found in resources: " + libFileName);
				}
				Files.copy(in, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// The copy is removed when the JVM exits normally, so the next run extracts it
				// again. A file left behind by an abnormal exit is picked up by the reuse branch
				// above.
				targetFile.deleteOnExit(); // ask JVM to delete on exit
			}

			BaseUtil.printLog(LogType.INFO, "Library extracted to: " + targetFile.getAbsolutePath());

		}
		// Reached only after the file exists, either reused or fully copied, since any copy
		// failure throws before this line.
		EtugramContext.setPkcs11Lib(targetFile.getAbsolutePath());
	}

	/**
	 * Logs out any user, logs in as security officer with the PUK, sets a new user PIN and logs
	 * out again. Returns true on success. A TokenException from any of these steps becomes
	 * LOGIN_FAILED.
	 */
	public static boolean initializePin(String puk, String newPin) throws EtugramCardException {
		try {
			try {
				// Errors from this logout are ignored because there may be no login to end.
				EtugramContext.getPkcs11Session().logout();
			} catch (Exception ex) {

			}
			BaseUtil.printLog(LogType.INFO, "Logging in security officer with PUK");
			// The first argument false selects the security officer. This is the same user-type
			// flag that loginSession passes straight through.
			EtugramContext.getPkcs11Session().login(false, puk.toCharArray());
			BaseUtil.printLog(LogType.INFO, "Security officer logged in with PUK");
			EtugramContext.getPkcs11Session().initPIN(newPin.toCharArray());
			BaseUtil.printLog(LogType.INFO, "New PIN has been initialized");
			EtugramContext.getPkcs11Session().logout();
			return true;
		} catch (TokenException ex) {
			BaseUtil.printLog(LogType.ERROR, "InitPin Process is failed caused by :" + ex.getMessage());
			throw new EtugramCardException(EtugramCardException.LOGIN_FAILED,
					"Pin Belirlenmesi Sırasında Hata Oluştu Sebep  :" + ex.getMessage());
		}
	}

	/**
	 * True when the card takes the PUK for a security officer login, which is closed again. Like
	 * initializePin, it drops any existing login first.
	 */
	public static boolean checkPuk(String puk) {
		try {
			try {
				EtugramContext.getPkcs11Session().logout();
			} catch (Exception ex) {

			}
			EtugramContext.getPkcs11Session().login(false, puk.toCharArray());
			EtugramContext.getPkcs11Session().logout();
			return true;
		} catch (TokenException ex) {
			BaseUtil.printLog(LogType.ERROR, "PUK is not accepted caused by :" + ex.getMessage());
			// Any TokenException counts as "not accepted", including errors that are not about the
			// PUK itself.
			return false;
		}
	}

	/**
	 * Registers the card's new PIN and PUK through the given call, whose ResultCode 0 means
	 * registered. If it fails, the card gets its default PIN and PUK back, so that it does not keep
	 * codes that nobody holds, and the failure is thrown.
	 */
	public static Result registerCodes(Callable<CLMResponse> registration, String pin, String defaultPin, String puk,
			String defaultPuk) throws EtugramCardException {
		// CMService answers null when the CLM can't be reached
		String error = "CLM'den yanıt alınamadı";
		try {
			// A thrown exception, a null response or a null result all lead to the restore path
			// below, each keeping some error text for the final message.
			CLMResponse response = registration.call();
			if (response != null && response.getResult() != null) {
				if (response.getResult().getResultCode() == 0) {
					return response.getResult();
				}
				// A non-zero result code keeps the server's error text for the thrown message.
				error = response.getResult().getError();
			}
		} catch (Exception ex) {
			error = ex.getMessage();
		}
		BaseUtil.printLog(LogType.ERROR, "Card is not registered, restoring default PIN and PUK");
		// The restore first logs in as user with the new PIN so that changePIN can swap it for the
		// default. changePuk then reopens the session as officer with the new PUK and sets the
		// default PUK. If any of these steps throws, that exception replaces the registration
		// error.
		loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
		changePIN(pin, defaultPin, EtugramContext.getPkcs11Session());
		changePuk(puk, defaultPuk);
		throw new EtugramCardException(EtugramCardException.ERR_UNKNOWN,
				"Kart Kaydedilemedi, Varsayılan PIN ve PUK Geri Yüklendi! Sebep: " + error);
	}

	/**
	 * Looks for one RSA public key object on the token. When none is found and a signer
	 * certificate is set in the context, it falls back to reading the key from the certificate on
	 * the token. Otherwise it throws "Public Key not found", the text initSecurityModules checks
	 * for. A found key's label becomes the context's public key id, and its modulus and exponent
	 * rebuild a JCA RSA key.
	 */
	public static PublicKey getPublicKey() throws Exception {

		try {
			RSAPublicKey exportRsaPublicKeyTemplate = new RSAPublicKey();
			EtugramContext.getPkcs11Session().findObjectsInit(exportRsaPublicKeyTemplate);
			iaik.pkcs.pkcs11.objects.Object[] foundPublicKeys = EtugramContext.getPkcs11Session().findObjects(1);
			BaseUtil.printLog(LogType.INFO, "Public key count in card: " + foundPublicKeys.length);
			// The search is closed before the results are checked, which leaves the session free
			// for the certificate search in the fallback.
			EtugramContext.getPkcs11Session().findObjectsFinal();
			if (foundPublicKeys.length == 0) {
				if (EtugramContext.getSignerCert() != null) {
					return getPublicKeyFromX509Cert(EtugramContext.getPkcs11Session());
				} else {
					throw new Exception("Public Key not found");
				}
			} else if (foundPublicKeys.length > 1) {
				throw new Exception("İlklendirme hatası");
			}
			RSAPublicKey rsaPublicKey = (RSAPublicKey) foundPublicKeys[0];
			BaseUtil.printLog(LogType.INFO, "Public key '" + rsaPublicKey.getLabel().toString() + "' found");
			EtugramContext.setPublicKeyId(rsaPublicKey.getLabel().toString());
			// Signum 1 reads the bytes as unsigned, so a modulus whose top bit is set does not
			// turn negative.
			BigInteger modulus = new BigInteger(1, rsaPublicKey.getModulus().getByteArrayValue());
			BigInteger publicExponent = new BigInteger(1, rsaPublicKey.getPublicExponent().getByteArrayValue());
			RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(rsaPublicKeySpec);

		} catch (Exception ex) {
			BaseUtil.printLog(LogType.ERROR, ex.getMessage());
			// The exception is rethrown unchanged after logging, which keeps the message that
			// initSecurityModules inspects.
			throw ex;
		}

	}

	/**
	 * Parses the certificate object that findX509Certs returns and rebuilds an RSA public key from
	 * it. Any search, parse or cast failure becomes PKCS10REQUEST_CANTBE_CREATED_X509CERT. An
	 * empty search falls out of the loop into PKCS10REQUEST_NOTMATCH_PRIVATEKEY.
	 */
	public static PublicKey getPublicKeyFromX509Cert(Session pkcs11Session) throws EtugramCardException {
		try {
			BaseUtil.printLog(LogType.INFO, "Fetching public key from X.509 Certificate");
			iaik.pkcs.pkcs11.objects.Object[] x509PublicKeyObjects = findX509Certs(pkcs11Session);
			// only the first certificate is used
			for (iaik.pkcs.pkcs11.objects.Object x509PublicKeyObject : x509PublicKeyObjects) {
				X509PublicKeyCertificate x509PublicKeyCert = (X509PublicKeyCertificate) x509PublicKeyObject;
				CertificateFactory certFact = CertificateFactory.getInstance("X.509");
				X509Certificate x509Cert = (X509Certificate) certFact
						.generateCertificate(new ByteArrayInputStream(x509PublicKeyCert.getValue().getByteArrayValue()));
				java.security.interfaces.RSAPublicKey rsaPublicKey = (java.security.interfaces.RSAPublicKey) x509Cert
						.getPublicKey();
				// toByteArray gives signed two's-complement bytes, possibly with a leading zero.
				// Reading them back with signum 1 yields the same positive value.
				BigInteger modulus = new BigInteger(1, rsaPublicKey.getModulus().toByteArray());
				BigInteger publicExponent = new BigInteger(1, rsaPublicKey.getPublicExponent().toByteArray());
				RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				return keyFactory.generatePublic(rsaPublicKeySpec);
			}
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.PKCS10REQUEST_CANTBE_CREATED_X509CERT,
					"Pkcs10Request cant be created with x509Cert caused by : " + ex.getMessage());
		}
		throw new EtugramCardException(EtugramCardException.PKCS10REQUEST_NOTMATCH_PRIVATEKEY,
				"X509Cert not match privatekey PKCS10Request");
	}

	/**
	 * Asks the token for at most one certificate object and returns an empty array when there is
	 * none. Token errors become CERTIFICATE_SEARCHING_FAILED.
	 */
	public static iaik.pkcs.pkcs11.objects.Object[] findX509Certs(Session pkcs11Session) throws EtugramCardException {
		iaik.pkcs.pkcs11.objects.Object[] certs = null;
		try {
			BaseUtil.printLog(LogType.INFO, "X509PublicCert finding started");
			X509PublicKeyCertificate templCert = new X509PublicKeyCertificate();
			pkcs11Session.findObjectsInit(templCert);
			certs = pkcs11Session.findObjects(1);
			BaseUtil.printLog(LogType.INFO, "X509Certs count : " + certs.length);
			// The search must be closed before the session can start another findObjectsInit.
			pkcs11Session.findObjectsFinal();
			BaseUtil.printLog(LogType.INFO, "X509PublicCert finding completed");
			return certs;
		} catch (TokenException ex) {
			throw new EtugramCardException(EtugramCardException.CERTIFICATE_SEARCHING_FAILED,
					"Sertifika Bulunması Sırasında Hata Oluştu Sebep: " + ex.getMessage());
		}
	}
	
	/**
	 * Searches for a private RSA key with the sign attribute set and accepts only a result of
	 * exactly one object. Any failure is logged and null is returned, so every caller has to cope
	 * with null.
	 */
	public static RSAPrivateKey getRSAPrivateKey(String a_strKeyAlias) {
		RSAPrivateKey signatureKey = null;
		try {
			RSAPrivateKey templateSignatureKey = new RSAPrivateKey();
			templateSignatureKey.getSign().setBooleanValue(Boolean.TRUE);
			templateSignatureKey.getPrivate().setBooleanValue(Boolean.TRUE);
			EtugramContext.getPkcs11Session().findObjectsInit(templateSignatureKey);
			iaik.pkcs.pkcs11.objects.Object[] foundSignatureKeyObjects = EtugramContext.getPkcs11Session().findObjects(1);
			EtugramContext.getPkcs11Session().findObjectsFinal();
			// findObjects(1) yields zero or one object, so this check rejects only an empty
			// result.
			if (foundSignatureKeyObjects.length != 1) {
				BaseUtil.printLog(LogType.INFO, "RSA Private key found error");
				throw new Exception("Private key found error");
			}
			for (int i_Index = 0; i_Index < foundSignatureKeyObjects.length; i_Index++) {
				signatureKey = (RSAPrivateKey) foundSignatureKeyObjects[i_Index];
				BaseUtil.printLog(LogType.INFO, "RSA Private key '" + templateSignatureKey.getLabel().toString() + "' found");
			}
		} catch (Exception a_ex) {
			BaseUtil.printLog(LogType.ERROR, a_ex.getMessage());
		}
		return signatureKey;
	}

	/**
	 * Creates a certificate object on the token whose id is copied from the signing private key,
	 * so the certificate and key share one CKA_ID. A null key from getRSAPrivateKey fails at that
	 * id copy. Like any other error, that failure becomes CERTIFICATE_CANNOT_STORE_CARD.
	 */
	public static void storeX509Cert(String certLabel, byte[] userCert, Session p11Session)
			throws EtugramCardException {
		BaseUtil.printLog(LogType.INFO, "CardType : " + EtugramContext.getCardType());
		try {
			RSAPrivateKey rsaPKey = getRSAPrivateKey(null);
			X509PublicKeyCertificate x509Cert = new X509PublicKeyCertificate();
			// Token true keeps the object on the card beyond this session. Private false makes it
			// readable without a login.
			x509Cert.getToken().setBooleanValue(true);
			x509Cert.getPrivate().setBooleanValue(false);
			x509Cert.getLabel().setCharArrayValue("LORMELIX".toCharArray());
			x509Cert.getValue().setByteArrayValue(userCert);
			x509Cert.getId().setByteArrayValue(rsaPKey.getId().getByteArrayValue());
			BaseUtil.printLog(LogType.INFO, "RSA Private Key ID: " + rsaPKey.getId().toString());
			BaseUtil.printLog(LogType.INFO, "Going to create object");
			p11Session.createObject(x509Cert);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new EtugramCardException(EtugramCardException.CERTIFICATE_CANNOT_STORE_CARD,
					"Sertifika Kart'a yüklenmesi Sırasında Hata Oluştu Sebep: " + ex.getMessage());

		}
	}

	/**
	 * Decodes the Base64 certificate, once or twice, and parses it as X.509. It then stores the
	 * certificate as the context's signer certificate, logs in with the PIN and writes it to the
	 * card. Unless this is a new activation, it also removes the other certificates. Returns true
	 * once the write succeeds. Every exception, including ones from the later cleanup or logout,
	 * is only printed, so a false result carries no reason.
	 */
	public static boolean importToCard(String base64Certificate,
                                       String pin, boolean newActivation)
			throws EtugramCardException {
		byte[] certificate = new byte[0];
		Certificate cert = null;
		boolean certImported = false;
		try {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
			// so wrapped input decodes.
			byte[] firstDecoded = Base64.getMimeDecoder().decode(base64Certificate);
			BaseUtil.printLog(LogType.INFO, "First Decoded Byte Array Length: " + firstDecoded.length);
			String firstDecodedString = new String(firstDecoded);
			System.out.println("Decoded Output as String: \n" + firstDecodedString);

			// Check if the decoded result is still Base64
			if (firstDecodedString.startsWith("MI")) { // "MI" often appears in Base64 due to ASN.1 encoding
				System.out.println("First decoding still results in Base64! Decoding again...");
				// The second pass decodes the text built with the platform default charset, which
				// is enough for ASCII Base64 text.
				firstDecoded = Base64.getMimeDecoder().decode(firstDecodedString);
			}

			// Generate the X509 certificate
			cert = CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(firstDecoded));
			// Set before the card write, so the context keeps this certificate even when the write
			// fails.
			EtugramContext.setSignerCert((X509Certificate) cert);

			// Print the certificate type
			System.out.println("Certificate Type: " + cert.getType());
			// Re-encoding yields the certificate's DER bytes whatever form the input took, and
			// these are the bytes written to the card.
			certificate = cert.getEncoded();
			String userFullName = BaseUtil.getCN(((X509Certificate) cert).getSubjectDN().getName());
			try {
				// Any login failure is printed and treated as an existing login, so the store is
				// still attempted.
				loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
			} catch (Exception ex) {
				ex.printStackTrace();
				BaseUtil.printLog(LogType.INFO, "User is already logged in");

			}
			storeX509Cert(userFullName, certificate, EtugramContext.getPkcs11Session());
			certImported = true;
			if (!newActivation) {
				BaseUtil.printLog(LogType.INFO, "Clear OldCerts");
				// The freshly written DER is passed in, so its serial number decides which
				// certificates stay.
				clearsOldX509Certs(EtugramContext.getPkcs11Session(), certificate);
			}
			// Logout runs only on the success path; an earlier exception skips it.
			logoutSession(EtugramContext.getPkcs11Session());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return certImported;

	}

	/**
	 * Destroys every certificate object, among up to ten found on the token, whose serial number
	 * differs from the given certificate's. The one just written and any copy with the same serial
	 * are kept. Serials are compared as hex of their two's-complement bytes, ignoring case. Any
	 * error, such as a certificate that does not parse, stops the loop and becomes
	 * CERTIFICATE_OLD_CLEAR_FAILED.
	 */
	public static void clearsOldX509Certs(Session p11Session, byte[] renewCert) throws EtugramCardException {

		try {
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			X509Certificate renewX509Cert = (X509Certificate) certificateFactory
					.generateCertificate(new ByteArrayInputStream(renewCert));
			X509PublicKeyCertificate tempFindCert = new X509PublicKeyCertificate();
			p11Session.findObjectsInit(tempFindCert);
			iaik.pkcs.pkcs11.objects.Object[] certs = p11Session.findObjects(10);
			BaseUtil.printLog(LogType.INFO, "X509Certificate Count: " + certs.length);

			for (iaik.pkcs.pkcs11.objects.Object x509PublicKeyObject : certs) {
				X509PublicKeyCertificate x509PublicKeyCert = (X509PublicKeyCertificate) x509PublicKeyObject;
				X509Certificate x509Cert = (X509Certificate) certificateFactory
						.generateCertificate(new ByteArrayInputStream(x509PublicKeyCert.getValue().getByteArrayValue()));
				String cardCertSerialNum = BaseUtil.bin2hex(x509Cert.getSerialNumber().toByteArray());
				String renewCertSerialNum = BaseUtil.bin2hex(renewX509Cert.getSerialNumber().toByteArray());
				if (!renewCertSerialNum.equalsIgnoreCase(cardCertSerialNum)) {
					BaseUtil.printLog(LogType.INFO, "toRemoved Certificate  EndDate : " + x509Cert.getNotAfter());
					p11Session.destroyObject(x509PublicKeyObject);
					BaseUtil.printLog(LogType.INFO, x509PublicKeyObject + " .index destroyed");

				}
			}

			p11Session.findObjectsFinal();

		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.CERTIFICATE_OLD_CLEAR_FAILED,
					"Süresi Bitmiş Sertifka Karttan Silinirken Hata Oluştu! Sebep: " + ex.getMessage());
		}

	}

	/**
	 * Builds the JSON answer from the context's signer certificate plus token and host details.
	 * errorCode is always put; error is put only when set, since org.json drops a key put with a
	 * null value. errorCode 1 means a step threw, and keys added before that failure stay in the
	 * object. As a side effect, a present certificate sets renew to true and stores its serial hex
	 * as caKey.
	 */
	public static JSONObject getCertInfo() {
		BaseUtil.printLog(LogType.INFO, "----- Getting certificate info");
		JSONObject json = new JSONObject();
		int errorCode = 0;
		String error = null;
		String organizationName;
		try {
			X509Certificate x509SignerCertificate = EtugramContext.getSignerCert();
			if (x509SignerCertificate != null && x509SignerCertificate.getSerialNumber() != null) {

				BaseUtil.printLog(LogType.INFO, "Certificate found in card");
				EtugramContext.setRenew(true);
				// caKey and serialNumber below are the same hex of the certificate serial number.
				String caKey = BaseUtil.bin2hex(x509SignerCertificate.getSerialNumber().toByteArray());
				EtugramContext.setCaKey(caKey);
				BaseUtil.printLog(LogType.INFO, "CA Key :" + caKey);

				String serialNumber = BaseUtil.bin2hex(x509SignerCertificate.getSerialNumber().toByteArray());
				BaseUtil.printLog(LogType.INFO, "serialNumber :" + serialNumber);

				String tc = BaseUtil.getSerialnumber(x509SignerCertificate.getSubjectDN().getName());
				BaseUtil.printLog(LogType.INFO, "tc :" + tc);

				String certBase64 = BaseUtil.encode(x509SignerCertificate.getEncoded());

				// Dates are formatted as the day, the full month name in Turkish and a four-digit
				// year.
				SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", new Locale("tr"));
				String baslangic = sdf.format(x509SignerCertificate.getNotBefore());
				String bitis = sdf.format(x509SignerCertificate.getNotAfter());

				organizationName = BaseUtil.getOrganizationFromCert(x509SignerCertificate.getSubjectDN().getName());
				BaseUtil.printLog(LogType.INFO, "organization Name" + organizationName);
				// organizationName is left out when it is not found in the subject.
				if (organizationName != null) {
					json.put("organizationName", organizationName);
				}

				String userFullName = BaseUtil.getCN(x509SignerCertificate.getSubjectDN().getName());
				json.put("userFullName", userFullName);
				json.put("organization", BaseUtil.getO(x509SignerCertificate.getSubjectDN().getName()));
				json.put("caKey", caKey);
				json.put("tc", tc);
				json.put("certBase64", certBase64);
				json.put("begin", baslangic);
				json.put("end", bitis);
				// Takes the text after the first "CN=" up to the next comma, so "CN=Test CA, O=X"
				// gives "Test CA". An issuer without a CN throws here and ends with errorCode 1,
				// with the earlier keys already set.
				json.put("issuer", x509SignerCertificate.getIssuerDN().getName().split("CN=")[1].split(",")[0]);
			} else {
				BaseUtil.printLog(LogType.INFO, "No Certificate found in the card");
				BaseUtil.printLog(LogType.INFO, "Kartta Sertifika Yok Durumu.");
				BaseUtil.printLog(LogType.INFO, "Returned Obj :" + json.toString());
			}
			// These keys are added whether or not a certificate exists. A null serial, model or
			// manufacturer id throws on trim and turns the whole answer into an error.
			json.put("hardTokenSN", EtugramContext.getHardTokenSN().trim());
			json.put("hardTokenType", EtugramContext.getCardType());
			json.put("hardTokenModel", EtugramContext.getHardTokenModel().trim());
			json.put("manufacturerID", EtugramContext.getManufacturerId().trim());
			json.put("pubKeyID", EtugramContext.getPublicKeyId());
			json.put("macID", EtugramContext.getMacID());
			json.put("macArch", EtugramContext.getMacArch());
			json.put("javaArch", EtugramContext.getJavaArch());
			json.put("macOS", EtugramContext.getMacOS());
		} catch (Exception ex) {
			error = "Sertifika Alma İşlemi Sırasında Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
			errorCode = 1;
		}
		try {
			json.put("errorCode", errorCode);
			json.put("error", error);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		BaseUtil.printLog(LogType.INFO, "Json Obj :" + json.toString());
		return json;

	}

	/**
	 * Static entry point that applies changePUK to the session currently held in the context.
	 */
	public static boolean changePuk(String puk, String newPuk) throws EtugramCardException {
		return changePUK(puk, newPuk, EtugramContext.getPkcs11Session());

	}

	/**
	 * Applies changePIN to the session currently held in the context.
	 */
	public boolean changePin(String pin, String newPin) throws EtugramCardException {
		return changePIN(pin, newPin, EtugramContext.getPkcs11Session());
	}

	/**
	 * Signs the SHA-256 of the data with the token's signing key, using CKM_RSA_PKCS padding. For
	 * an RSA key the digest is wrapped in a DigestInfo with the given algorithm identifier, which
	 * must name SHA-256 for a verifier to accept the result. For any other key the bare digest is
	 * signed and the raw result is DER-encoded by encodeSignature. Any failure is printed and null
	 * is returned.
	 */
	public byte[] getSignedData(AlgorithmIdentifier a_objAlgorithmIdentifier, byte[] bUnsignedData, String a_strKeyId,
			PublicKey key) {
		try {
			RSAPrivateKey rsaPrivateKey = getRSAPrivateKey(a_strKeyId);
			// CKM_RSA_PKCS pads but does not hash, so the hash and DigestInfo are built here.
			Mechanism signatureMechanism = Mechanism.get(PKCS11Constants.CKM_RSA_PKCS);
			MessageDigest digestEngine = MessageDigest.getInstance("SHA256");
			digestEngine.update(bUnsignedData);
			byte[] digest = digestEngine.digest();
			byte[] dataToBeSign = null;
			EtugramContext.getPkcs11Session().signInit(signatureMechanism, rsaPrivateKey);
			if (key.getAlgorithm().contains("RSA")) {
				DigestInfo digestInfoEngine = new DigestInfo(a_objAlgorithmIdentifier, digest);
				dataToBeSign = digestInfoEngine.getEncoded();
			} else {
				dataToBeSign = digest;
			}
			// A single-part sign over the prepared bytes. For example, a SHA-256 DigestInfo with
			// NULL parameters is 51 bytes, which a 2048-bit key pads to 256 bytes before signing.
			byte[] signatureValue = EtugramContext.getPkcs11Session().sign(dataToBeSign);
			if (!key.getAlgorithm().contains("RSA")) {
				signatureValue = encodeSignature(signatureValue);
			}
			return signatureValue;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps the PKCS#11 error text to codes 60–62 and 40. The logged flag and stored password are
	 * only set when the login, or its retry on a reloaded module, succeeds.
	 */
	public static void loginSession(Session pkcs11Session, char[] tokenPassword, boolean userType)
			throws EtugramCardException {

		try {
			pkcs11Session.login(userType, tokenPassword);
			EtugramContext.setLogged(true);
			EtugramContext.setTokenPassword(tokenPassword);
			BaseUtil.printLog(LogType.INFO, "Pkcs11 session logged in");
		} catch (TokenException ex) {
			// The three PIN errors are matched by exact message text; the remaining cases below
			// are matched by substring.
			if (ex.getMessage().equals("CKR_PIN_LOCKED")) {
				throw new EtugramCardException(EtugramCardException.PIN_LOCKED, "PIN kilitli!");
			} else if (ex.getMessage().equals("CKR_PIN_INCORRECT")) {
				throw new EtugramCardException(EtugramCardException.PIN_INCORRECT, "Hatalı PIN!");
			} else if (ex.getMessage().equals("CKR_PIN_LEN_RANGE")) {
				throw new EtugramCardException(EtugramCardException.PIN_INVALID_LEN_RANGE,
						"Şifre Geçersiz Uzunlukta ve Uygun Değil!");
			} else {
				// An existing login is treated as success, and the logged flag and stored password
				// are left as they were.
				if (ex.getMessage().contains("ALREADY_LOGGED_IN")) {
					BaseUtil.printLog(LogType.INFO, "Already Logged in ");
				} else if (ex.getMessage().contains("CKR_SESSION_HANDLE_INVALID")) {
					// After the module is reloaded, the login is retried once with its new session.
					initSecurityModules();
					try {
						EtugramContext.getPkcs11Session().login(userType, tokenPassword);
						EtugramContext.setLogged(true);
						EtugramContext.setTokenPassword(tokenPassword);
					} catch (Exception loginEx) {
						throw new EtugramCardException(EtugramCardException.LOGIN_FAILED,
								"Login İşlemi Başarısız Oldu! Sebep: " + ex.getMessage());
					}
				} else {
					throw new EtugramCardException(EtugramCardException.LOGIN_FAILED,
							"Login İşlemi Başarısız Oldu! Sebep: " + ex.getMessage());
				}
			}
		}
	}

	/**
	 * The logged flag is cleared only when the logout itself succeeds.
	 */
	public static void logoutSession(Session pkcs11Session) throws EtugramCardException {
		try {
			pkcs11Session.logout();
			BaseUtil.printLog(LogType.INFO, "Pkcs11 session  logged out");
			EtugramContext.setLogged(false);
		} catch (TokenException ex) {
			new EtugramCardException(EtugramCardException.LOGOUT_FAILED,
					"Logout İşlemi Sırasında bir hata Oluştu! Sebep: " + ex.getMessage());
		}
	}

	/**
	 * Closes only the given session and leaves the context's logged flag unchanged.
	 */
	public static void closeSession(Session pkcs11Session) throws EtugramCardException {
		try {
			pkcs11Session.closeSession();
			BaseUtil.printLog(LogType.INFO, "Pkcs11 session  logged out");
		} catch (TokenException ex) {
			throw new EtugramCardException(EtugramCardException.SESSION_CLOSE_FAILED,
					"Kart Oturum Kapanması  Sırasında bir hata Oluştu! Sebep: " + ex.getMessage());
		}
	}

	/**
	 * setPIN acts on the user logged into the session, which after loginSession is the normal
	 * user. Any failure becomes PIN_CHANGE_FAILED.
	 */
	public static Boolean changePIN(String oldPIN, String newPIN, Session p11Session) throws EtugramCardException {
		try {
			p11Session.setPIN(oldPIN.toCharArray(), newPIN.toCharArray());
			BaseUtil.printLog(LogType.INFO, "New PIN has been defined");
			return true;
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.PIN_CHANGE_FAILED,
					"Pin Tanımlanırken Hata Oluştu! Sebep: " + ex.getMessage());
		}
	}

	/**
	 * Replaces the session: it logs out, closes every session on the token, opens a new serial
	 * read/write session, logs in as officer with the old PUK and stores that session in the
	 * context. It then sets the officer PIN to the new PUK and logs out. Callers that still hold
	 * the old session object must read it again from the context.
	 */
	public static Boolean changePUK(String oldPuk, String newPUK, Session p11Session) throws EtugramCardException {
		try {
			try {
				p11Session.logout();
				BaseUtil.printLog(LogType.INFO, "Closing all sessions");
				EtugramContext.getToken().closeAllSessions();
				BaseUtil.printLog(LogType.INFO, "Opening Read/Write session");
				p11Session = EtugramContext.getToken().openSession(true, true, null, null);
				BaseUtil.printLog(LogType.INFO, "PKCS11 session opened");
				p11Session.login(false, oldPuk.toCharArray());
				EtugramContext.setPkcs11Session(p11Session);
				BaseUtil.printLog(LogType.INFO, "PKCS11 session  logged in");
			} catch (TokenException ex) {
				// An already-logged-in error is tolerated. Other TokenExceptions rethrown here,
				// and the generic wrapper below, both end as PUK_CHANGE_FAILED.
				if (ex.getMessage().contains("ALREADY_LOGGED_IN")) {
					BaseUtil.printLog(LogType.INFO, "Already Logged in ");
				} else {
					throw ex;
				}
			} catch (Exception ex) {
				throw new Exception("Slot can 't be logged in  caused by " + ex.getMessage());
			}
			// The officer changes its own PIN here, and that PIN is the PUK.
			p11Session.setPIN(oldPuk.toCharArray(), newPUK.toCharArray());
			p11Session.logout();
			BaseUtil.printLog(LogType.INFO, "PUK is defined");
			return true;
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.PUK_CHANGE_FAILED,
					"Kart PUK Tanımlanırken Bir Hata Oluştu! Sebep: " + ex.getMessage());
		}
	}

	/**
	 * Turns a raw signature made of two equal halves, r then s, into a DER SEQUENCE of two
	 * INTEGERs. For example, 64 bytes give r from bytes 0–31 and s from bytes
	 * 32–63. With an odd length, the last byte is not used.
	 */
	public byte[] encodeSignature(byte[] signature) throws Exception {
		int n = signature.length >> 1;
		byte[] b = new byte[n];
		System.arraycopy(signature, 0, b, 0, n);
		BigInteger r = new BigInteger(1, b);
		System.arraycopy(signature, n, b, 0, n);
		BigInteger s = new BigInteger(1, b);
		// The size given is only the starting buffer. Ten extra bytes leave room for the SEQUENCE
		// and INTEGER headers and any leading zero bytes.
		DerOutputStream out = new DerOutputStream(signature.length + 10);
		// putInteger writes minimal two's-complement and adds a zero byte when the top bit is set,
		// so r and s stay positive.
		out.putInteger(r);
		out.putInteger(s);
		// For example, 64 input bytes with both halves' top bits set give two INTEGERs of 35 bytes
		// each. That is 70 content bytes and a 72-byte SEQUENCE.
		DerValue result = new DerValue(DerValue.tag_Sequence, out.toByteArray());
		return result.toByteArray();
	}

	/**
	 * Destroys the certificate objects found, at most one per call because findObjects is asked
	 * for one. Any error is logged instead of thrown.
	 */
	public static void clearsX509Certs(Session p11Session) throws Exception {

		try {
			X509PublicKeyCertificate templCert = new X509PublicKeyCertificate();
			p11Session.findObjectsInit(templCert);
			BaseUtil.printLog(LogType.INFO, "Start to Find X509Certificate Template");
			iaik.pkcs.pkcs11.objects.Object[] certs = p11Session.findObjects(1);
			BaseUtil.printLog(LogType.INFO, "x509Cert Temp Count : " + certs.length);
			for (int j = 0; j < certs.length; j++) {
				p11Session.destroyObject(certs[j]);
				BaseUtil.printLog(LogType.INFO, certs[j] + " .index destroyed");
			}

			p11Session.findObjectsFinal();

		} catch (Exception ex) {
			BaseUtil.printLog(LogType.ERROR,
					ex.toString() + " can't find X509 Certificates  caused by : " + ex.getMessage());
		}
	}

	/**
	 * Destroys any RSA private key objects found, at most one per call. Any error is logged
	 * instead of thrown.
	 */
	public static void clearsX509PrivateKey(Session p11Session) throws Exception {

		try {
			RSAPrivateKey templateKey = new RSAPrivateKey();
			p11Session.findObjectsInit(templateKey);
			BaseUtil.printLog(LogType.INFO, "Start to Find PrivateKey Template");
			iaik.pkcs.pkcs11.objects.Object[] keys = p11Session.findObjects(1);
			BaseUtil.printLog(LogType.INFO, "PrivateKey Temp Count : " + keys.length);
			for (int j = 0; j < keys.length; j++) {
				p11Session.destroyObject(keys[j]);
				BaseUtil.printLog(LogType.INFO, keys[j] + " .index destroyed");
			}

			p11Session.findObjectsFinal();

		} catch (Exception ex) {
			BaseUtil.printLog(LogType.ERROR,
					ex.toString() + " can't X509PrivateKey caused by : " + ex.getMessage());
		}
	}

	/**
	 * Destroys up to ten RSA public key objects. The context's public key id is cleared only when
	 * the whole run succeeds; errors are only logged.
	 */
	public static void clearsX509PublicKey(Session p11Session) throws Exception {

		try {
			RSAPublicKey templateKey = new RSAPublicKey();
			p11Session.findObjectsInit(templateKey);
			BaseUtil.printLog(LogType.INFO, "Start to Find PublicKey Template");
			iaik.pkcs.pkcs11.objects.Object[] keys = p11Session.findObjects(10);
			BaseUtil.printLog(LogType.INFO, "PublicKey Temp Count : " + keys.length);
			for (int j = 0; j < keys.length; j++) {
				p11Session.destroyObject(keys[j]);
				BaseUtil.printLog(LogType.INFO, keys[j] + " .index destroyed");
			}
			p11Session.findObjectsFinal();
			EtugramContext.setPublicKeyId(null);
		} catch (Exception ex) {
			BaseUtil.printLog(LogType.ERROR,
					ex.toString() + " can't findTokenCerts caused by : " + ex.getMessage());
		}

	}

	public static void installDefaultSslContext() throws Exception {
		// Install a TLS context backed by the platform's default trust managers;
		// host names are verified by the platform's default verifier
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, null, new SecureRandom());
		// Applies to every HttpsURLConnection opened afterwards in this JVM, but not to
		// connections already open.
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	}

}
