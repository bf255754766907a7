/*
 * Keeps the program's smart-card session state in static fields, one shared copy reachable from
 * any class through paired static getters and setters, with no per-instance data. It covers the
 * PKCS#11 library path, module, session, slot and token, the card and holder details read from it,
 * the digest and signature of the current signing step, platform and architecture facts, and the
 * parent component for dialogs. Two accessors do more than store a value: setPkcs11Module also
 * marks the module as initialized, and getCardTypeName turns the numeric card type into a label.
 * finalizeItems returns a subset of the fields to their starting values so a later session begins
 * from a known state.
 */
package tr.lormelix.smartcard;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;

import java.awt.Component;
import java.math.BigInteger;
import java.security.cert.X509Certificate;

public class EtugramContext {

    private static String operatingSystem = null;

    private static Component _parentComponent = null;

    /**
     * The PIN is kept as the same char array the caller passes, not a copy, so clearing that array
     * elsewhere also clears what getTokenPassword returns; finalizeItems drops the reference by
     * setting it to null rather than overwriting its contents.
     */
    private static char[] _tokenPassword = null;

    private static boolean _logged = false;

    private static boolean _renew = false;

    private static String _pkcs11Lib = null;

    /**
     * Starts at -1 and keeps that value until setSlotID is called; as a boxed Long it can also be
     * set to null, so callers that unbox it must handle both cases.
     */
    private static Long _slotID = -1l;

    /**
     * Defaults to false and changes only through setProduction; finalizeItems does not reset it,
     * so it keeps its value across sessions.
     */
    private static boolean Production = false;

    private static String _uretimId, _subjectCN, _tcKimlikNo, _CaKey, publicKeyId, appToken;

    private static String tcNumber;

    private static String mobileNumber;

    private static String email;

    private static String terminalName;

    /**
     * customerId is a primitive int, so it reads 0 rather than null before setCustomerId is
     * called.
     */
    private static int customerId;

    private static String installationDir;

    /**
     * Token, Module and Session hold live objects of the IAIK PKCS#11 wrapper; finalizeItems
     * clears the session reference but leaves the token and module in place.
     */
    private static Token token;

    public static Token getToken() {
        return token;
    }

    public static void setToken(Token token) {
        EtugramContext.token = token;
    }

    public static String getInstallationDir() {
        return installationDir;
    }

    public static void setInstallationDir(String installationDir) {
        EtugramContext.installationDir = installationDir;
    }

    public static int getCustomerId() {
        return customerId;
    }

    public static void setCustomerId(int customerId) {
        EtugramContext.customerId = customerId;
    }

    public static String getTerminalName() {
        return terminalName;
    }

    public static void setTerminalName(String terminalName) {
        EtugramContext.terminalName = terminalName;
    }

    public static String getTcNumber() {
        return tcNumber;
    }

    public static void setTcNumber(String tcNumber) {
        EtugramContext.tcNumber = tcNumber;
    }

    public static String getMobileNumber() {
        return mobileNumber;
    }

    public static void setMobileNumber(String mobileNumber) {
        EtugramContext.mobileNumber = mobileNumber;
    }

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String email) {
        EtugramContext.email = email;
    }

    public static String getAppToken() {
        return appToken;
    }

    public static void setAppToken(String appToken) {
        EtugramContext.appToken = appToken;
    }

    public static String getOperatingSystem() {
        return operatingSystem;
    }

    public static void setOperatingSystem(String operatingSystem) {
        EtugramContext.operatingSystem = operatingSystem;
    }

    public static void setParentComponent(Component comp) {
        _parentComponent = comp;
    }

    public static Component getParentComponent() {
        return _parentComponent;
    }

    public static char[] getTokenPassword() {
        return _tokenPassword;
    }

    public static boolean isRenew() {
        return _renew;
    }

    public static void setRenew(boolean _renew) {
        EtugramContext._renew = _renew;
    }

    public static void setTokenPassword(char[] _tokenPassword) {
        EtugramContext._tokenPassword = _tokenPassword;
    }

    public static String getPkcs11Lib() {
        return _pkcs11Lib;
    }

    public static void setPkcs11Lib(String _pkcs11Lib) {
        EtugramContext._pkcs11Lib = _pkcs11Lib;
    }

    public static boolean isLogged() {
        return _logged;
    }

    public static void setLogged(boolean _logged) {
        EtugramContext._logged = _logged;
    }

    public static String getPublicKeyId() {
        return publicKeyId;
    }

    public static void setPublicKeyId(String publicKeyId) {
        EtugramContext.publicKeyId = publicKeyId;
    }

    public static Long getSlotID() {
        return _slotID;
    }

    public static void setSlotID(Long _slotID) {
        EtugramContext._slotID = _slotID;
    }

    public static boolean isProduction() {
        return Production;
    }

    /**
     * Maps the card type set through setCardType to a label: 0 gives SAFESIGN, 1 gives AKIS, and
     * any other value, including the starting -1, gives the fallback label.
     */
    public static String getCardTypeName() {

        switch (_cardType) {
            case 0:
                return "SAFESIGN";

            case 1:
                return  "AKIS";

            default:
                return "ALGILANMADI!";
        }
    }

    public static void setProduction(boolean Production) {
        EtugramContext.Production = Production;
    }

    public static String getUretimId() {
        return _uretimId;
    }

    public static void setUretimId(String _uretimId) {
        EtugramContext._uretimId = _uretimId;
    }

    public static String getSubjectCN() {
        return _subjectCN;
    }

    public static void setSubjectCN(String _subjectCN) {
        EtugramContext._subjectCN = _subjectCN;
    }

    public static String getTcKimlikNo() {
        return _tcKimlikNo;
    }

    public static void setTcKimlikNo(String _tcKimlikNo) {
        EtugramContext._tcKimlikNo = _tcKimlikNo;
    }

    public static String getCaKey() {
        return _CaKey;
    }

    public static void setCaKey(String _CaKey) {
        EtugramContext._CaKey = _CaKey;
    }

    /**
     * Starts at -1, which getCardTypeName sends to its default branch; finalizeItems sets it back
     * to -1.
     */
    private static int _cardType = -1;

    public static int getCardType() {
        return _cardType;
    }

    public static void setCardType(int _cardType) {
        EtugramContext._cardType = _cardType;
    }

    /**
     * The digest and the signature value are stored as the caller's arrays, so the getters return
     * those same arrays and a change through either reference is seen by both.
     */
    private static byte[] _signDigest = null;

    public static byte[] getSignDigest() {
        return _signDigest;
    }

    public static void setSignDigest(byte[] _signDigest) {
        EtugramContext._signDigest = _signDigest;
    }

    public static byte[] getSignValue() {
        return _signValue;
    }

    public static void setSignValue(byte[] _signValue) {
        EtugramContext._signValue = _signValue;
    }

    private static byte[] _signValue = null;

    private static String _messageCode = null;

    public static String getMessageCode() {
        return _messageCode;
    }

    public static void setMessageCode(String _messageCode) {
        EtugramContext._messageCode = _messageCode;
    }

    private static String _hardTokenSN = null;

    public static String getHardTokenSN() {
        return _hardTokenSN;
    }

    public static void setHardTokenSN(String _hardTokenSN) {
        EtugramContext._hardTokenSN = _hardTokenSN;
    }

    private static BigInteger _certificateSN = null;

    public static BigInteger getCertificateSN() {
        return _certificateSN;
    }

    public static void setCertificateSN(BigInteger _certificateSN) {
        EtugramContext._certificateSN = _certificateSN;
    }

    private static String _pkcs11Path = null;

    public static String getPkcs11Path() {
        return _pkcs11Path;
    }

    public static void setPkcs11Path(String _pkcs11Path) {
        EtugramContext._pkcs11Path = _pkcs11Path;
    }

    /**
     * Boxed Boolean defaulting to true; finalizeItems restores true rather than null, so
     * getIsJavaX86 returns null only if a caller passes null to the setter.
     */
    private static Boolean _isJavax86 = true;

    public static Boolean getIsJavaX86() {
        return _isJavax86;
    }

    public static void setIsJavaX86(Boolean _isX86) {
        EtugramContext._isJavax86 = _isX86;
    }

    private static Module _pkcs11Module = null;

    public static Module getPkcs11Module() {
        return _pkcs11Module;
    }

    /**
     * Storing a module always marks it initialized, even when the argument is null, so
     * isPkcs11ModuleInitialized reports whether a module was set, not whether it is usable.
     */
    public static void setPkcs11Module(Module _pkcs11Module) {
        EtugramContext._pkcs11Module = _pkcs11Module;
        pkcs11ModuleInitialized = true;
    }
    /**
     * Lets callers clear the flag without dropping the module; finalizeItems uses this and leaves
     * the module reference itself stored.
     */
    public static void setPkcs11ModuleInitialized(boolean pkcs11ModuleInitialized) {
        EtugramContext.pkcs11ModuleInitialized = pkcs11ModuleInitialized;
    }
    public static boolean isPkcs11ModuleInitialized() {
        return pkcs11ModuleInitialized;
    }
    /**
     * Declared after the methods that use it, which is fine for a static field: its false
     * initializer runs once when the class is initialized, before any setter can change it.
     */
    private static boolean pkcs11ModuleInitialized = false;

    private static boolean _ProdFailed = false;

    public static boolean isProdFailed() {
        return _ProdFailed;
    }

    public static void setIsProdFailed(boolean _isProdFailed) {
        EtugramContext._ProdFailed = _isProdFailed;
    }

    private static String _hardTokenModel = null;

    private static String _manufacturerId = null;

    public static String getManufacturerId() {
        return _manufacturerId;
    }

    public static void setManufacturerId(String _manufacturerId) {
        EtugramContext._manufacturerId = _manufacturerId;
    }

    public static String getHardTokenModel() {
        return _hardTokenModel;
    }

    public static void setHardTokenModel(String _hardTokenModel) {
        EtugramContext._hardTokenModel = _hardTokenModel;
    }

    private static String _version = null;

    public static String getVersion() {
        return _version;
    }

    public static void setVersion(String _version) {
        EtugramContext._version = _version;
    }

    private static String _providerName = null;

    public static String getProviderName() {
        return _providerName;
    }

    public static void setProviderName(String _providerName) {
        EtugramContext._providerName = _providerName;
    }

    private static String _securityCode = null;

    public static String getSecurityCode() {
        return _securityCode;
    }

    public static void setSecurityCode(String _securityCode) {
        EtugramContext._securityCode = _securityCode;
    }

    public static String getPuk() {
        return _puk;
    }

    public static void setPuk(String _puk) {
        EtugramContext._puk = _puk;
    }

    private static String _puk = null;

    /**
     * Set to null by finalizeItems; no session is closed here, only the reference is dropped.
     */
    private static Session _pkcs11Session = null;

    public static void setPkcs11Session(Session pkcs11Session) {
        _pkcs11Session = pkcs11Session;
    }

    public static Session getPkcs11Session() {
        return _pkcs11Session;
    }

    private static String _javaArch = null;

    public static String getJavaArch() {
        return _javaArch;
    }

    public static void setJavaArch(String javaArch) {
        _javaArch = javaArch;
    }

    private static String _macArch;

    public static String getMacArch() {
        return _macArch;
    }

    public static void setMacArch(String _macArch) {
        EtugramContext._macArch = _macArch;
    }

    private static String _macID;

    public static void setMacID(String _macID) {
        EtugramContext._macID = _macID;
    }

    public static String getMacID() {
        return _macID;
    }

    private static String _macOS;

    public static void setMacOS(String _macOS) {
        EtugramContext._macOS = _macOS;
    }

    public static String getMacOS() {
        return _macOS;
    }

    private static X509Certificate _signerCert = null;

    public static X509Certificate getSignerCert() {
        return _signerCert;
    }

    public static void setSignerCert(X509Certificate _signerCert) {
        EtugramContext._signerCert = _signerCert;
    }
    
	/**
	 * Public mutable flag with no accessor; JPanelInstall sets it to true after the installer
	 * process it started exits, and finalizeItems does not reset it.
	 */
	public static boolean isInstallProcessCompleted= false;

    /**
     * Resets the per-session fields in place: the session, the card and holder details, the PIN,
     * and the card type back to -1. It also sets the architecture flag back to true, the login and
     * renew flags back to false, and the module-initialized flag to false. The module, token,
     * slot, signer certificate, signature data and production flag are left as they are.
     */
    public static void finalizeItems() {
        setPkcs11Session(null);
        setCaKey(null);
        setHardTokenSN(null);
        setIsJavaX86(true);
        setLogged(false);
        setMessageCode(null);
        setPkcs11Lib(null);
        setPkcs11Path(null);
        setPkcs11Path(null);
        setProviderName(null);
        setPuk(null);
        setRenew(false);
        setSubjectCN(null);
        setTcKimlikNo(null);
        setTokenPassword(null);
        // -1 makes getCardTypeName return its default label until a new type is set.
        setCardType(-1);
        setMacArch(null);
        setMacID(null);
        setHardTokenModel(null);
        setPkcs11ModuleInitialized(false);
    }
}
