/*
 * Builds a PKCS#10 certification request whose signature is made on a PKCS#11 token. The
 * constructor takes the public key from SecurityUtil and puts it, with a fixed subject, into the
 * request info. It then passes the DER encoding of that info to getSignedData, which hashes it,
 * signs it through the session held by EtugramContext, and returns the bytes stored as the
 * signature bits. For non-RSA keys, encodeSignature turns the raw two-half signature into a DER
 * sequence. Errors are logged through BaseUtil and then rethrown.
 */
package tr.lormelix.pkcs11;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.X509Principal;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

import tr.lormelix.enums.LogType;
import tr.lormelix.smartcard.EtugramContext;
import tr.lormelix.utils.BaseUtil;
import tr.lormelix.utils.SecurityUtil;

public class PKCS11CertificationRequest extends CertificationRequest {

  public PKCS11CertificationRequest() throws Exception {

    final String signingKeyAlias = "RSA2048PrivateKey";
    final String keyAlgorithm = "RSA";

    try {
      /* push public key to pkcs#10 structure */
      final X500Principal subjectName = new X500Principal("CN=tc-number, O=Sample Org, C=TR");
      // Re-parses the principal's DER encoding into the Bouncy Castle name type that
      // CertificationRequestInfo takes.
      final X509Name subject = convertName(subjectName);
      final PublicKey key = SecurityUtil.getPublicKey();
      ASN1Sequence seq = null;

      // The key's encoded form is read back as an ASN.1 SEQUENCE so it can be embedded unchanged
      // as SubjectPublicKeyInfo; try-with-resources closes the stream.
      try (ASN1InputStream asn1InputStream = new ASN1InputStream(key.getEncoded())) {
        seq = (ASN1Sequence) asn1InputStream.readObject();
      }

      // Attributes are passed as null. The request info must be set before signing, because its
      // DER encoding is exactly what the signature covers.
      this.reqInfo =
          new CertificationRequestInfo(subject, new SubjectPublicKeyInfo(seq), null);

      String signatureAlgorithmOid = "1.2.840.113549.1.1.11";
      if (!keyAlgorithm.equalsIgnoreCase("RSA"))
        signatureAlgorithmOid = "1.2.840.10045.4.3.2";

      this.sigAlgId = new AlgorithmIdentifier(new ASN1ObjectIdentifier(signatureAlgorithmOid));

      final AlgorithmIdentifier hashAlgoIdentifier =
          new AlgorithmIdentifier(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1"), DERNull.INSTANCE);
      byte[] signatureBytes =
          getSignedData(hashAlgoIdentifier, this.reqInfo.getEncoded(), signingKeyAlias, key);

      this.sigBits = new DERBitString(signatureBytes);

    } catch (Exception e) {
      BaseUtil.printLog(LogType.ERROR, e.getMessage());
      throw e;
    }

  }

  /**
   * Always hashes with SHA-256. For RSA keys it signs a DER DigestInfo holding the 32-byte digest
   * (the hash identifier with its NULL parameters, as PKCS#1 encodes it);
   * for other keys it signs the bare digest and DER-encodes the result.
   */
  public byte[] getSignedData(AlgorithmIdentifier algorithmIdentifier, byte[] unsignedData,
      String keyId, PublicKey key) throws Exception {

    try {
      RSAPrivateKey rsaPrivateKey = SecurityUtil.getRSAPrivateKey(keyId);
      // CKM_RSA_PKCS: raw PKCS#1 v1.5 signing of a precomputed DigestInfo
      Mechanism signatureMechanism = Mechanism.get(PKCS11Constants.CKM_RSA_PKCS);
      MessageDigest digestEngine = MessageDigest.getInstance("SHA256");
      digestEngine.update(unsignedData);
      byte[] digest = digestEngine.digest();
      byte[] dataToBeSign = null;

      // signInit must come before the sign call below on the same session object.
      EtugramContext.getPkcs11Session().signInit(signatureMechanism, rsaPrivateKey);
      if(key.getAlgorithm().contains("RSA")) {
        final DigestInfo digestInfoEngine = new DigestInfo(algorithmIdentifier, digest);
        dataToBeSign = digestInfoEngine.getEncoded();
      }
      else {
        dataToBeSign = digest;
      }

      byte[] signatureValue = EtugramContext.getPkcs11Session().sign(dataToBeSign);

      // Only non-RSA output is re-encoded; RSA output from the token is returned as is.
      if(!key.getAlgorithm().contains("RSA")) {
        signatureValue = encodeSignature(signatureValue);
      }

      return signatureValue;
    } catch (Exception ex) {
      BaseUtil.printLog(LogType.ERROR, ex.getMessage());
      throw ex;
    }
  }

  public byte [] encodeSignature(byte[] signature) throws Exception {

    // A 64-byte input gives n = 32, so r comes from bytes 0–31 and s from bytes 32–63. Both are
    // read as positive through signum 1. With an odd length, the last byte is never read.
    int n = signature.length >> 1;
    byte[] bytes = new byte[n];

    System.arraycopy(signature, 0, bytes, 0, n);
    BigInteger r = new BigInteger(1, bytes);

    System.arraycopy(signature, n, bytes, 0, n);
    BigInteger s = new BigInteger(1, bytes);

    // The capacity is only a starting size, with extra room for tags, lengths and a possible
    // leading zero byte on each integer.
    DerOutputStream out = new DerOutputStream(signature.length + 10);
    out.putInteger(r);
    out.putInteger(s);

    // Wraps the two INTEGERs in a SEQUENCE, giving SEQUENCE { r, s }.
    DerValue result = new DerValue(DerValue.tag_Sequence, out.toByteArray());

    return result.toByteArray();
  }
  
  private X509Name convertName(X500Principal name) {
    try {
        // A parse failure surfaces as IllegalArgumentException, without the original cause
        // attached.
        return new X509Principal(name.getEncoded());
    } catch (IOException e) {
        throw new IllegalArgumentException("Illegal argument");
    }
  }

  @Override
  public byte[] getEncoded() {
    try {
      // Turns the checked exception from the superclass into an unchecked one that keeps only its
      // text, so callers need no throws clause.
      return super.getEncoded();
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }
}
