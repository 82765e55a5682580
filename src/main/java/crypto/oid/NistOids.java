/*
 * Constants for NIST algorithm object identifiers, each built by branching from one root arc, so
 * hashes sit under arc 2, AES modes under arc 1 and DSA signatures under arc 3. Interface fields
 * are implicitly public static final, and each initializer refers only to constants declared above
 * it, so a parent arc must stay declared before its branches.
 */
package crypto.oid;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface NistOids {
	ASN1ObjectIdentifier nistAlgorithmOid = new ASN1ObjectIdentifier("2.16.840.1.101.3.4");

	/**
	 * Hash identifiers follow in arc order; for example sha384Oid is the root followed by ".2.2".
	 */
	ASN1ObjectIdentifier hashAlgorithmsOid = nistAlgorithmOid.branch("2");

	ASN1ObjectIdentifier sha256Oid = hashAlgorithmsOid.branch("1");
	ASN1ObjectIdentifier sha384Oid = hashAlgorithmsOid.branch("2");
	ASN1ObjectIdentifier sha512Oid = hashAlgorithmsOid.branch("3");
	ASN1ObjectIdentifier sha224Oid = hashAlgorithmsOid.branch("4");
	ASN1ObjectIdentifier sha512224Oid = hashAlgorithmsOid.branch("5");
	ASN1ObjectIdentifier sha512256Oid = hashAlgorithmsOid.branch("6");

	ASN1ObjectIdentifier aesOid = nistAlgorithmOid.branch("1");

	/**
	 * Per key size the arcs step by 20: 128-bit modes use 1 to 8, 192-bit 21 to 28 and 256-bit 41
	 * to 48. Wrap with padding is arc 8 and GCM arc 6, declared out of numeric order.
	 */
	ASN1ObjectIdentifier aes128EcbOid = aesOid.branch("1");
	ASN1ObjectIdentifier aes128CbcOid = aesOid.branch("2");
	ASN1ObjectIdentifier aes128OfbOid = aesOid.branch("3");
	ASN1ObjectIdentifier aes128CfbOid = aesOid.branch("4");
	ASN1ObjectIdentifier aes128WrapOid = aesOid.branch("5");
	ASN1ObjectIdentifier aes128WrapPadOid = aesOid.branch("8");
	ASN1ObjectIdentifier aes128GcmOid = aesOid.branch("6");

	ASN1ObjectIdentifier aes192EcbOid = aesOid.branch("21");
	ASN1ObjectIdentifier aes192CbcOid = aesOid.branch("22");
	ASN1ObjectIdentifier aes192OfbOid = aesOid.branch("23");
	ASN1ObjectIdentifier aes192CfbOid = aesOid.branch("24");
	ASN1ObjectIdentifier aes192WrapOid = aesOid.branch("25");
	ASN1ObjectIdentifier aes192WrapPadOid = aesOid.branch("28");
	ASN1ObjectIdentifier aes192GcmOid = aesOid.branch("26");

	ASN1ObjectIdentifier aes256EcbOid = aesOid.branch("41");
	ASN1ObjectIdentifier aes256CbcOid = aesOid.branch("42");
	ASN1ObjectIdentifier aes256OfbOid = aesOid.branch("43");
	ASN1ObjectIdentifier aes256CfbOid = aesOid.branch("44");
	ASN1ObjectIdentifier aes256WrapOid = aesOid.branch("45");
	ASN1ObjectIdentifier aes256WrapPadOid = aesOid.branch("48");
	ASN1ObjectIdentifier aes256GcmOid = aesOid.branch("46");

	/**
	 * Signature arcs pair DSA with the SHA-2 digests, numbered 1 to 4 from SHA-224 up.
	 */
	ASN1ObjectIdentifier signatureAlgorithmOid = nistAlgorithmOid.branch("3");
	ASN1ObjectIdentifier dsaWithSha224Oid = signatureAlgorithmOid.branch("1");
	ASN1ObjectIdentifier dsaWithSha256Oid = signatureAlgorithmOid.branch("2");
	ASN1ObjectIdentifier dsaWithSha384Oid = signatureAlgorithmOid.branch("3");
	ASN1ObjectIdentifier dsaWithSha512Oid = signatureAlgorithmOid.branch("4");
}
