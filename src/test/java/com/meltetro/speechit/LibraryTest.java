/*
 * Plain JUnit tests of library classes: Rc4Cipher on a fixed vector and with key and buffer
 * offsets, and the AES CipherStream and BlockCipherStream for padding, block-size checks and state
 * kept across chunked calls. They also cover the NIST and OIW OID constants, the logging holders
 * together with DefaultLoggerFactory's delay tiers under StateFlags, and LocationRegistry's
 * filtering of repeated changes. Static state these tests change, namely the logging targets,
 * StateFlags.active and the registry's fields, is reset around each test by restore and
 * resetRegistry.
 */
package com.meltetro.speechit;

import static org.junit.Assert.*;

import app.core.LocationRegistry;
import app.core.LocationRegistry.*;
import app.crypto.BlockCipherStream;
import app.crypto.CipherStream;
import app.crypto.Rc4Cipher;
import app.logging.*;
import crypto.oid.NistOids;
import crypto.oid2.OiwObjectIds;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import state.StateFlags;

/** The library parts offered to callers: ciphers, OIDs, logging, location registry. */
public class LibraryTest {
    /**
     * A fixed 16-byte key, IV and single data block, hex-decoded once and shared by the AES tests.
     */
    static final byte[] KEY = Hex.decode("2b7e151628aed2a6abf7158809cf4f3c"), IV = Hex.decode("000102030405060708090a0b0c0d0e0f"),
            P1 = Hex.decode("6bc1bee22e409f96e93d7e117393172a");

    /**
     * Joins arrays in order. A null part adds nothing instead of throwing.
     */
    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) if (p != null) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /**
     * Each call returns a new cipher keyed with the ASCII bytes of key, so its keystream starts
     * from the beginning.
     */
    static Rc4Cipher rc4(String key) {
        Rc4Cipher c = new Rc4Cipher();
        c.initKey(key.getBytes(StandardCharsets.US_ASCII));
        return c;
    }

    @Test
    public void rc4KnownVectorAndRoundTrip() {
        byte[] text = "Plaintext".getBytes(StandardCharsets.US_ASCII), out = new byte[text.length];
        rc4("Key").cryptInto(text, out);
        assertEquals("bbf316e8d940af0ad3", Hex.toHexString(out));
        // A second cipher with the same key XORs the same keystream again and restores the text in
        // place.
        rc4("Key").cryptInPlace(out);
        assertArrayEquals(text, out);
    }

    @Test
    public void rc4KeepsStateAndHonoursOffsets() {
        byte[] whole = "Attack at dawn".getBytes(StandardCharsets.US_ASCII), buf = ("##" + "Attack at dawn" + "##").getBytes(StandardCharsets.US_ASCII);
        Rc4Cipher c = new Rc4Cipher();
        // Only the 6 bytes "Secret" from offset 2 form the key, so this cipher matches
        // rc4("Secret") below.
        c.scheduleKey("xxSecretyy".getBytes(StandardCharsets.US_ASCII), 2, 6);
        // Ranges of 5 and 9 bytes cover the 14 message bytes between the ## guards. The keystream
        // carries on from the first call into the second.
        c.cryptInPlaceRange(buf, 2, 5);
        c.cryptInPlaceRange(buf, 7, 9);
        assertEquals("##45a01f645fc35b383552544b9bf5##", "##" + Hex.toHexString(Arrays.copyOfRange(buf, 2, 16)) + "##");
        assertEquals("####", new String(buf, 0, 2) + new String(buf, 16, 2));
        byte[] out = new byte[whole.length + 3];
        // crypt reads 14 bytes from offset 2 and writes them at offset 3 of out. One pass of a
        // fresh cipher restoring the text shows that the two split calls used one continuous
        // keystream.
        rc4("Secret").crypt(buf, 2, 14, out, 3);
        assertArrayEquals(whole, Arrays.copyOfRange(out, 3, out.length));
    }

    @Test
    public void aesStreamsEncryptAndDecrypt() {
        // 16 + 3 = 19 bytes, so padding brings the ciphertext to two blocks, 32 bytes.
        byte[] msg = cat(P1, "odd".getBytes(StandardCharsets.US_ASCII));
        CipherStream enc = new CipherStream(true, KEY, IV);
        byte[] c = cat(enc.update(msg, 0, msg.length), enc.doFinal());
        assertEquals(32, c.length);
        assertEquals("7649abac8119b246cee98e9b12e9197d", Hex.toHexString(c, 0, 16));
        CipherStream dec = new CipherStream(false, KEY, IV);
        assertArrayEquals(msg, cat(dec.update(c, 0, c.length), dec.doFinal()));
        // Only 31 of the 32 bytes are fed in, leaving an incomplete block, so doFinal throws.
        CipherStream cut = new CipherStream(false, KEY, IV);
        cut.update(c, 0, 31);
        assertThrows(IllegalStateException.class, cut::doFinal);

        byte[] two = cat(P1, P1);
        // This class takes whole blocks only, with no IV or padding. A length of 17 is rejected
        // with IllegalArgumentException.
        byte[] b = new BlockCipherStream(true, KEY).processBlocks(two, 0, 32);
        assertEquals("3ad77bb40d7a3660a89ecaf32466ef97", Hex.toHexString(b, 0, 16));
        assertArrayEquals(two, new BlockCipherStream(false, KEY).processBlocks(b, 0, 32));
        assertThrows(IllegalArgumentException.class, () -> new BlockCipherStream(true, KEY).processBlocks(two, 0, 17));
    }

    @Test
    public void aesStreamsCarryStateAcrossCallsAndOffsets() {
        // The 48-byte message sits after 5 zero bytes, so every offset below starts at 5.
        byte[] msg = cat(P1, P1, P1), padded = cat(new byte[5], msg);
        CipherStream all = new CipherStream(true, KEY, IV), parts = new CipherStream(true, KEY, IV);
        byte[] expect = cat(all.update(msg, 0, msg.length), all.doFinal());
        // Chunks of 7, 30 and 11 bytes (at offsets 5, 12 and 42) add up to 48 and cut across block
        // edges. They still match the one-call output, so partial blocks are held between updates.
        assertArrayEquals(expect, cat(parts.update(padded, 5, 7), parts.update(padded, 12, 30), parts.update(padded, 42, 11), parts.doFinal()));

        BlockCipherStream one = new BlockCipherStream(true, KEY), split = new BlockCipherStream(true, KEY);
        // 16 bytes and then 32 bytes from offset 5 must equal one 48-byte call.
        assertArrayEquals(one.processBlocks(msg, 0, 48), cat(split.processBlocks(padded, 5, 16), split.processBlocks(padded, 21, 32)));
    }

    @Test
    public void oidsHaveTheirNumbers() {
        assertEquals("2.16.840.1.101.3.4.2.1", NistOids.sha256Oid.getId());
        assertEquals("2.16.840.1.101.3.4.1.46", NistOids.aes256GcmOid.getId());
        assertEquals("2.16.840.1.101.3.4.1.8", NistOids.aes128WrapPadOid.getId());
        assertEquals("1.3.14.3.2.26", OiwObjectIds.OidArc26.getId());
    }

    @Test
    public void oidTablesAreDistinctAndOnTheirArcs() throws Exception {
        // One set spans both classes, so an id repeated within a table or across the two tables
        // fails.
        Set<String> seen = new HashSet<>();
        // getFields returns public fields, each read statically with get(null) and cast. A public
        // field of any other type would fail the cast.
        for (Field f : NistOids.class.getFields()) {
            String id = ((ASN1ObjectIdentifier) f.get(null)).getId();
            assertTrue(f.getName(), id.startsWith("2.16.840.1.101.3.4") && seen.add(id));
        }
        for (Field f : OiwObjectIds.class.getFields()) {
            // substring(6) drops the first six characters of the name, so OidArc26 gives 26 and
            // must equal 1.3.14.3.2.26. A suffix of Ext skips the arc check.
            String id = ((ASN1ObjectIdentifier) f.get(null)).getId(), n = f.getName().substring(6);
            assertTrue(f.getName(), seen.add(id) && (n.equals("Ext") || id.equals("1.3.14.3.2." + n)));
        }
        assertEquals("2.16.840.1.101.3.4.1.22", NistOids.aes192CbcOid.getId());
        assertEquals("2.16.840.1.101.3.4.3.4", NistOids.dsaWithSha512Oid.getId());
    }

    /**
     * Read when JUnit builds the instance for each test, before the test body replaces them, so
     * restore can put them back.
     */
    LoggerFactory savedFactory = LoggerHolder.INSTANCE.factory;
    app.logging.Logger savedLogger = LoggerFacade.INSTANCE.logger;

    @After
    public void restore() {
        // Set back to false, not to a saved value.
        StateFlags.active = false;
        LoggerHolder.INSTANCE.factory = savedFactory;
        LoggerFacade.INSTANCE.logger = savedLogger;
    }

    static void tick(DefaultLoggerFactory f, int n) {
        // Steps one unit at a time, so a tier change takes effect on the exact step that crosses
        // its threshold.
        for (int i = 0; i < n; i++) f.onElapsed(1);
    }

    @Test
    public void loggingHandsOutLoggersAndTiersShrinkOnlyWhileFlagged() {
        assertNotNull(LoggerFacade.forClass(LibraryTest.class));
        assertNotNull(LoggerFacade.forName("x"));
        assertTrue(LoggerHolder.forClass(String.class) instanceof DefaultLoggerFactory);

        DefaultLoggerFactory f = new DefaultLoggerFactory();
        // With the flag off, 30006 steps leave the delay at 10000, so tiers shrink only while
        // StateFlags.active is set.
        tick(f, 3 * 10002);
        assertEquals(10000, f.delay);
        StateFlags.active = true;
        // With the flag on, 10002 steps lower the delay to 5000, and a further 5002 steps lower it
        // to 1000.
        tick(f, 10002);
        assertEquals(5000, f.delay);
        tick(f, 5002);
        assertEquals(1000, f.delay);
    }

    @Test
    public void loggingLookupsFollowReplacedTargetsAndThresholdIsPassedNotReached() {
        DefaultLoggerFactory mine = new DefaultLoggerFactory();
        // Lookups read the INSTANCE fields on every call, so a replaced factory or logger takes
        // effect at once.
        LoggerHolder.INSTANCE.factory = mine;
        assertSame(mine, LoggerHolder.forClass(String.class));
        assertSame(mine, LoggerHolder.forClass(Integer.class));
        NoOpLogger noOp = new NoOpLogger();
        LoggerFacade.INSTANCE.logger = noOp;
        assertSame(noOp, LoggerFacade.forName("y"));

        StateFlags.active = true;
        // After 10001 steps the delay is still 10000, and the 10002nd step drops it.
        tick(mine, 10001);
        assertEquals(10000, mine.delay);
        tick(mine, 1);
        assertEquals(5000, mine.delay);
        assertEquals(0, mine.callCount);
    }

    /**
     * Keeps the listener the registry hands it, returns whatever at holds (null until set), and
     * builds a forecast titled "lat,lon" so the test can see which coordinates were used.
     */
    static class Provider implements LocationProvider {
        LocationListener listener;
        Coordinates at;

        public Coordinates getLastLocation() { return at; }

        public WeatherInfo getForecast(double lat, double lon) {
            WeatherInfo w = new WeatherInfo();
            w.setTitle(lat + "," + lon);
            return w;
        }

        public void addListener(LocationListener l) { listener = l; }
    }

    /**
     * Records each callback as text, so both order and duplicates show in one list.
     */
    List<String> heard = new ArrayList<>();
    LocationListener recorder = new LocationListener() {
        public void onLocalityChanged(String c) { heard.add("city " + c); }

        public void onSubregionChanged(String r) { heard.add("region " + r); }
    };
    Provider provider = new Provider();

    @Before
    public void resetRegistry() {
        // The first location test calls provider.listener, so setProvider must hand this provider
        // a listener. The recorder is added after that, as the last listener.
        LocationRegistry.city = LocationRegistry.region = null;
        LocationRegistry.listeners.clear();
        LocationRegistry.setProvider(provider);
        LocationRegistry.listeners.add(recorder);
    }

    @Test
    public void locationChangesReachListenersOnceAndWeatherComesFromLastLocation() {
        // Repeated equal values are dropped: two Lyon and two Rhone events give one entry each,
        // while Nice after Lyon gives a new one.
        provider.listener.onLocalityChanged("Lyon");
        provider.listener.onLocalityChanged("Lyon");
        provider.listener.onSubregionChanged("Rhone");
        provider.listener.onSubregionChanged("Rhone");
        provider.listener.onLocalityChanged("Nice");
        assertEquals(Arrays.asList("city Lyon", "region Rhone", "city Nice"), heard);

        provider.at = new Coordinates();
        provider.at.setLatitude(45.5);
        provider.at.setLongitude(4.75);
        // 45.5 and 4.75 print exactly as doubles, which gives the title 45.5,4.75.
        assertEquals("45.5,4.75", LocationRegistry.getCurrentWeather().getTitle());
    }

    @Test
    public void locationNullsCountAsChangesAFailingListenerStopsNoOtherAndNoFixGivesNoWeather() {
        // A throwing listener placed first still lets the recorder hear every change.
        LocationRegistry.listeners.add(0, new LocationListener() {
            public void onLocalityChanged(String c) { throw new IllegalStateException(); }

            public void onSubregionChanged(String r) { throw new IllegalStateException(); }
        });
        LocationRegistry.setCity("Lyon");
        // Lyon to null is a change, reported as "city null". The second null is a repeat. The
        // region starts as null, so setRegion(null) is not a change.
        LocationRegistry.setCity(null);
        LocationRegistry.setCity(null);
        LocationRegistry.setRegion(null);
        LocationRegistry.setRegion("Rhone");
        assertEquals(Arrays.asList("city Lyon", "city null", "region Rhone"), heard);
        // at was never set, so there is no fix and no weather.
        assertNull(LocationRegistry.getCurrentWeather());
    }
}
