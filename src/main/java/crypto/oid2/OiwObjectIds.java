/*
 * Holds fixed ASN.1 object identifiers as constants, which interface fields make public, static
 * and final.
 */
package crypto.oid2;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface OiwObjectIds {
    /**
     * Eleven constants share the arc 1.3.14.3.2, and each is named by its last arc; the
     * constructor parses the dotted string when the interface is initialized.
     */
    ASN1ObjectIdentifier OidArc2 = new ASN1ObjectIdentifier ("1.3.14.3.2.2");
    ASN1ObjectIdentifier OidArc3 = new ASN1ObjectIdentifier ("1.3.14.3.2.3");
    ASN1ObjectIdentifier OidArc4 = new ASN1ObjectIdentifier ("1.3.14.3.2.4");
    ASN1ObjectIdentifier OidArc6 = new ASN1ObjectIdentifier ("1.3.14.3.2.6");
    ASN1ObjectIdentifier OidArc7 = new ASN1ObjectIdentifier ("1.3.14.3.2.7");
    ASN1ObjectIdentifier OidArc8 = new ASN1ObjectIdentifier ("1.3.14.3.2.8");
    ASN1ObjectIdentifier OidArc9 = new ASN1ObjectIdentifier ("1.3.14.3.2.9");
    ASN1ObjectIdentifier OidArc17 = new ASN1ObjectIdentifier ("1.3.14.3.2.17");
    ASN1ObjectIdentifier OidArc26 = new ASN1ObjectIdentifier ("1.3.14.3.2.26");
    ASN1ObjectIdentifier OidArc27 = new ASN1ObjectIdentifier ("1.3.14.3.2.27");
    ASN1ObjectIdentifier OidArc29 = new ASN1ObjectIdentifier ("1.3.14.3.2.29");

    ASN1ObjectIdentifier OidArcExt = new ASN1ObjectIdentifier ("1.3.14.7.2.1.1");
}
