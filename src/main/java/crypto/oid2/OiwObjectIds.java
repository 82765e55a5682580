package crypto.oid2;

import asn1.ObjectIdentifier;

/**
 * Interface fields are implicitly public static final and are created once, when the interface is
 * initialised.
 */
public interface OiwObjectIds {
    ObjectIdentifier OidArc2 = new ObjectIdentifier ("1.3.14.3.2.2");
    ObjectIdentifier OidArc3 = new ObjectIdentifier ("1.3.14.3.2.3");
    ObjectIdentifier OidArc4 = new ObjectIdentifier ("1.3.14.3.2.4");
    ObjectIdentifier OidArc6 = new ObjectIdentifier ("1.3.14.3.2.6");
    ObjectIdentifier OidArc7 = new ObjectIdentifier ("1.3.14.3.2.7");
    ObjectIdentifier OidArc8 = new ObjectIdentifier ("1.3.14.3.2.8");
    ObjectIdentifier OidArc9 = new ObjectIdentifier ("1.3.14.3.2.9");
    ObjectIdentifier OidArc17 = new ObjectIdentifier ("1.3.14.3.2.17");
    ObjectIdentifier OidArc26 = new ObjectIdentifier ("1.3.14.3.2.26");
    ObjectIdentifier OidArc27 = new ObjectIdentifier ("1.3.14.3.2.27");
    ObjectIdentifier OidArc29 = new ObjectIdentifier ("1.3.14.3.2.29");

    /**
     * Lies under a different arc from the 1.3.14.3.2 entries above.
     */
    ObjectIdentifier OidArcExt = new ObjectIdentifier ("1.3.14.7.2.1.1");
}
