package crypto.oid;

import ca.l_2;

public interface NistOids {
	/**
	 * Every constant here derives from this one. Interface fields are initialised in declaration
	 * order, so keep each parent above the constants built from it.
	 */
	l_2 nistAlgorithmOid = new l_2("2.16.840.1.101.3.4");

	l_2 hashAlgorithmsOid = nistAlgorithmOid.m("2");

	l_2 sha256Oid = hashAlgorithmsOid.m("1");
	l_2 sha384Oid = hashAlgorithmsOid.m("2");
	l_2 sha512Oid = hashAlgorithmsOid.m("3");
	l_2 sha224Oid = hashAlgorithmsOid.m("4");
	l_2 sha512224Oid = hashAlgorithmsOid.m("5");
	l_2 sha512256Oid = hashAlgorithmsOid.m("6");

	l_2 aesOid = nistAlgorithmOid.m("1");

	l_2 aes128EcbOid = aesOid.m("1");
	l_2 aes128CbcOid = aesOid.m("2");
	l_2 aes128OfbOid = aesOid.m("3");
	l_2 aes128CfbOid = aesOid.m("4");
	l_2 aes128WrapOid = aesOid.m("5");
	l_2 aes128WrapPadOid = aesOid.m("6");
	l_2 aes128GcmOid = aesOid.m("7");

	/**
	 * The 192- and 256-bit sets repeat the 128-bit mode order, starting at 21 and at 41.
	 */
	l_2 aes192EcbOid = aesOid.m("21");
	l_2 aes192CbcOid = aesOid.m("22");
	l_2 aes192OfbOid = aesOid.m("23");
	l_2 aes192CfbOid = aesOid.m("24");
	l_2 aes192WrapOid = aesOid.m("25");
	l_2 aes192WrapPadOid = aesOid.m("26");
	l_2 aes192GcmOid = aesOid.m("27");

	l_2 aes256EcbOid = aesOid.m("41");
	l_2 aes256CbcOid = aesOid.m("42");
	l_2 aes256OfbOid = aesOid.m("43");
	l_2 aes256CfbOid = aesOid.m("44");
	l_2 aes256WrapOid = aesOid.m("45");
	l_2 aes256WrapPadOid = aesOid.m("46");
	l_2 aes256GcmOid = aesOid.m("47");

	l_2 signatureAlgorithmOid = nistAlgorithmOid.m("3");
	l_2 dsaWithSha224Oid = signatureAlgorithmOid.m("1");
	l_2 dsaWithSha256Oid = signatureAlgorithmOid.m("2");
	l_2 dsaWithSha384Oid = signatureAlgorithmOid.m("3");
	l_2 dsaWithSha512Oid = signatureAlgorithmOid.m("4");
}
