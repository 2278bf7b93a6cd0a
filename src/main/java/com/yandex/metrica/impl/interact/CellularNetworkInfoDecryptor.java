/*
 * Turns an encoded string into text by XORing each character with a key stream from an AES-128
 * style block cipher whose output is fed back as its next input. On the first decrypt call, init
 * builds the S-box, four lookup tables and the 44-word key schedule, resolves five methods by
 * reflection, and stores everything in the shared tables array. Each call seeds the cipher state
 * from the hash of a string built from one reflected entry, chosen once by findEntryIndex. Any
 * failure is rethrown unchanged.
 */
package com.yandex.metrica.impl.interact;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CellularNetworkInfoDecryptor {

    /**
     * The slot layout is fixed by init: 0 is the S-box, 1–4 the lookup tables, 5 the key schedule,
     * 6 the seed mask, 7–11 the reflected methods and 12 the chosen entry index. The array is null
     * until init has run.
     */
    private static transient Object[] tables;

    static final String decrypt(String str) {
        try {
            if (tables == null) {
                init();
            }

            // Slot 7 is called statically to get a holder, and slot 8 on the holder gives an array
            // of entries. Slots 10 and 11, called on the entry at the stored index, are joined
            // into the string whose hash seeds the state. These calls run on every decrypt, not
            // only in init.
            Object holder = ((Method)tables[7]).invoke(null, null);
            Object[] entries = (Object[])((Method)tables[8]).invoke(holder, null);
            String entryKey = "" + ((Method)tables[10]).invoke(entries[(Integer)tables[12]], null)
                    + ((Method)tables[11]).invoke(entries[(Integer)tables[12]], null);
            int seed = entryKey.hashCode();
            // The four starting state words are the seed XORed with the four seed-mask words in
            // turn.
            int hash = seed ^ ((int[])tables[6])[0];
            int hash1 = seed ^ ((int[])tables[6])[1];
            int hash2 = seed ^ ((int[])tables[6])[2];
            int hash3 = seed ^ ((int[])tables[6])[3];
            
            int[] dec = (int[])tables[5];
            int[] t0 = (int[])tables[1];
            int[] t1 = (int[])tables[2];
            int[] t2 = (int[])tables[3];
            int[] t3 = (int[])tables[4];
            byte[] s = (byte[])tables[0];

            // Slot 9 applied to str gives its characters as a char array, which is decoded in
            // place and then wrapped into the result; an empty str gives an empty result.
            char[] array = (char[])((Method)tables[9]).invoke(str, null);
            for (int i = 0; i < array.length; ++i) {
                if (i % 8 == 0) {
                    // every eight characters the state is run through the block cipher to refresh the key stream
                    int s0 = hash ^ dec[0];
                    int s1 = hash1 ^ dec[1];
                    int s2 = hash2 ^ dec[2];
                    int s3 = hash3 ^ dec[3];

                    // Schedule words 0–3 were applied just above. Each pass of this loop does two
                    // full rounds, so the four passes use words 4–35. The round after the loop
                    // uses 36–39 and the final substitution-only round uses 40–43, which makes ten
                    // rounds in all.
                    int round = 4;
                    for (int r = 1; r < 5; ++r) {
                        int t0x = t0[s0 & 0xff] ^ t1[(s1 >> 8) & 0xff] ^ t2[(s2 >> 16) & 0xff] ^ t3[s3 >>> 24] ^ dec[round++];
                        int t1x = t0[s1 & 0xff] ^ t1[(s2 >> 8) & 0xff] ^ t2[(s3 >> 16) & 0xff] ^ t3[s0 >>> 24] ^ dec[round++];
                        int t2x = t0[s2 & 0xff] ^ t1[(s3 >> 8) & 0xff] ^ t2[(s0 >> 16) & 0xff] ^ t3[s1 >>> 24] ^ dec[round++];
                        int t3x = t0[s3 & 0xff] ^ t1[(s0 >> 8) & 0xff] ^ t2[(s1 >> 16) & 0xff] ^ t3[s2 >>> 24] ^ dec[round++];
                        s0 = t0[t0x & 0xff] ^ t1[(t1x >> 8) & 0xff] ^ t2[(t2x >> 16) & 0xff] ^ t3[t3x >>> 24] ^ dec[round++];
                        s1 = t0[t1x & 0xff] ^ t1[(t2x >> 8) & 0xff] ^ t2[(t3x >> 16) & 0xff] ^ t3[t0x >>> 24] ^ dec[round++];
                        s2 = t0[t2x & 0xff] ^ t1[(t3x >> 8) & 0xff] ^ t2[(t0x >> 16) & 0xff] ^ t3[t1x >>> 24] ^ dec[round++];
                        s3 = t0[t3x & 0xff] ^ t1[(t0x >> 8) & 0xff] ^ t2[(t1x >> 16) & 0xff] ^ t3[t2x >>> 24] ^ dec[round++];
                    }

                    int t0x = t0[s0 & 0xff] ^ t1[(s1 >> 8) & 0xff] ^ t2[(s2 >> 16) & 0xff] ^ t3[s3 >>> 24] ^ dec[round++];
                    int t1x = t0[s1 & 0xff] ^ t1[(s2 >> 8) & 0xff] ^ t2[(s3 >> 16) & 0xff] ^ t3[s0 >>> 24] ^ dec[round++];
                    int t2x = t0[s2 & 0xff] ^ t1[(s3 >> 8) & 0xff] ^ t2[(s0 >> 16) & 0xff] ^ t3[s1 >>> 24] ^ dec[round++];
                    int t3x = t0[s3 & 0xff] ^ t1[(s0 >> 8) & 0xff] ^ t2[(s1 >> 16) & 0xff] ^ t3[s2 >>> 24] ^ dec[round++];

                    // The last round uses the plain S-box instead of the lookup tables because it
                    // has no column mixing. Its output becomes both the key stream for these eight
                    // characters and the input for the next block.
                    s0 = (s[t0x & 0xff] & 0xff) ^ ((s[(t1x >> 8) & 0xff] & 0xff) << 8) ^ ((s[(t2x >> 16) & 0xff] & 0xff) << 16) ^ (s[t3x >>> 24] << 24);
                    hash = s0 ^ dec[round++];
                    s1 = (s[t1x & 0xff] & 0xff) ^ ((s[(t2x >> 8) & 0xff] & 0xff) << 8) ^ ((s[(t3x >> 16) & 0xff] & 0xff) << 16) ^ (s[t0x >>> 24] << 24);
                    hash1 = s1 ^ dec[round++];
                    s2 = (s[t2x & 0xff] & 0xff) ^ ((s[(t3x >> 8) & 0xff] & 0xff) << 8) ^ ((s[(t0x >> 16) & 0xff] & 0xff) << 16) ^ (s[t1x >>> 24] << 24);
                    hash2 = s2 ^ dec[round++];
                    s3 = (s[t3x & 0xff] & 0xff) ^ ((s[(t0x >> 8) & 0xff] & 0xff) << 8) ^ ((s[(t1x >> 16) & 0xff] & 0xff) << 16) ^ (s[t2x >>> 24] << 24);
                    hash3 = s3 ^ dec[round++];
                }

                // Each 32-bit state word covers two characters, its high half at even positions
                // and its low half at odd ones, and the compound XOR keeps only the low 16 bits.
                // For example, i = 9 falls in the second block and takes the low 16 bits of that
                // block's hash.
                switch (i % 8) {
                    case 0:
                        array[i] ^= hash >> 16;
                        break;
                    case 1:
                        array[i] ^= hash;
                        break;
                    case 2:
                        array[i] ^= hash1 >> 16;
                        break;
                    case 3:
                        array[i] ^= hash1;
                        break;
                    case 4:
                        array[i] ^= hash2 >> 16;
                        break;
                    case 5:
                        array[i] ^= hash2;
                        break;
                    case 6:
                        array[i] ^= hash3 >> 16;
                        break;
                    case 7:
                        array[i] ^= hash3;
                }
            }
            return new String(array);
        } catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * Builds every cipher table from scratch and resolves the reflected methods; decrypt reads
     * tables only after this finishes. tables is assigned before findEntryIndex runs, since that
     * method reads slots 7, 8, 10 and 11.
     */
    private static final void init() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];

        int xtime = 1;
        for (int i = 0; i < 256; ++i) {
            powers[i] = xtime;
            // Multiplies by 3 in GF(2^8) as x ^ 2x, reducing by 0x11B when bit 7 is set, so powers
            // holds 3^i: 1, 3, 5, 15 and so on.
            xtime ^= xtime << 1 ^ (xtime >>> 7) * 0x11B;
        }

        // Zero has no inverse, so its S-box entry is set directly to the affine constant.
        sbox[0] = 0x63;

        for (int i = 0; i < 255; ++i) {
            // powers[255 - i] is the inverse of powers[i] because 3^255 = 1, and doubling the byte
            // lets the right shifts act as rotations. For i = 0 the inverse of 1 is 1, giving
            // 0x101 ^ 0x10 ^ 0x08 ^ 0x04 ^ 0x02 ^ 0x63 = 0x17C, so sbox[1] = 0x7C.
            int b = powers[255 - i];
            b |= b << 8;
            b ^= b >> 4 ^ b >> 5 ^ b >> 6 ^ b >> 7 ^ 0x63;
            sbox[powers[i]] = (byte)b;
        }

        for (int i = 0; i < 256; ++i) {
            int b = sbox[i] & 0xff;
            int b2 = b << 1 ^ (b >>> 7) * 0x11B;
            // Packs the column-mixing multiples 2b, b, b and 3b from the low byte to the high
            // byte. t1–t3 are the same word rotated by 8, 16 and 24 bits, so each byte position of
            // the state has its own table.
            int w = ((b ^ b2) << 24) ^ (b << 16) ^ (b << 8) ^ b2;
            w &= 0xffffffff;
            t0[i] = w;
            t1[i] = w << 8 | w >>> 24;
            t2[i] = w << 16 | w >>> 16;
            t3[i] = w << 24 | w >>> 8;
        }

        int r = 1;
        int[] rcon = new int[30];
        // Successive doublings in GF(2^8) give 1, 2, 4, …, 0x80, 0x1B, 0x36; the key expansion
        // reads only the first ten.
        for (int i = 0; i < 30; ++i) {
            rcon[i] = r;
            r = r << 1 ^ (r >>> 7) * 0x11B;
        }

        byte[] key = {};
        byte[] key2 = {};

        byte[] expkey = new byte[16];
        try {
            expkey[0] = key[key2[0x30] & 0xff];
            expkey[1] = key[key2[0x2a] & 0xff];
            expkey[2] = key[key2[0xbc] & 0xff];
            expkey[3] = key[key2[0x97] & 0xff];
            expkey[4] = key[key2[0x8e] & 0xff];
            expkey[5] = key[key2[0x64] & 0xff];
            expkey[6] = key[key2[0x87] & 0xff];
            expkey[7] = key[key2[0x84] & 0xff];
        } catch (Exception e) { }
        finally {
            expkey[8] = key[key2[0x0d] & 0xff];
            expkey[9] = key[key2[0xe6] & 0xff];
            expkey[10] = key[key2[0x05] & 0xff];
            expkey[11] = key[key2[0x99] & 0xff];
            expkey[12] = key[key2[0x8a] & 0xff];
            expkey[13] = key[key2[0x7d] & 0xff];
            expkey[14] = key[key2[0xe8] & 0xff];
            expkey[15] = key[key2[0x46] & 0xff];
        }

        int[] expKeySchedule = new int[44];
        int word = 0;
        for (int u = 0; u < 0x10; u += 4) {
            // For word 0–3 this index is just word, so the first four schedule words are the key
            // bytes packed little-endian.
            int idx = ((word >> 2) * 4 + word) & 3;
            expKeySchedule[idx] = (expkey[u] & 0xff) | ((expkey[u + 1] & 0xff) << 8) | ((expkey[u + 2] & 0xff) << 16) | (expkey[u + 3] << 24);
            word++;
        }
        for (int u = 4; u < 44; ++u) {
            // This index reduces to u - 1; in the same way the index below reduces to u, and the
            // one on its right to u - 4.
            int idx = (u - 1 >> 2) * 4 + ((u - 1) & 3);
            int t = expKeySchedule[idx];
            // Every fourth word from word 4 onward takes the rotate, substitute and round-constant
            // path, using rcon[0] at u = 4 up to rcon[9] at u = 40.
            if (u % 4 == 0) {
                // subWord rotWord
                t = substWord(sbox, rotateRight(t, 8)) ^ rcon[u / 4 - 1];
            }
            idx = (u >> 2) * 4 + (u & 3);
            expKeySchedule[idx] = expKeySchedule[(u - 4 >> 2) * 4 + ((u - 4) & 3)] ^ t;
        }

        // mixed into the hash of the selected entry to form the initial state
        int[] seedMask = {};

        char[] dec = {};
        for (int i = 0; i < dec.length; ++i) {
            dec[i] -= key[i % key.length];
        }
        // These slices split one character buffer into three class names and five method names,
        // which fill slots 7–11.
        String className1 = String.valueOf(dec, 0, 16);
        String methodName1 = String.valueOf(dec, 0x10, 0xd);
        String methodName2 = String.valueOf(dec, 0x1d, 0xd);
        String className2 = String.valueOf(dec, 0x2a, 0x10);
        String methodName3 = String.valueOf(dec, 0x3a, 0xb);
        String className3 = String.valueOf(dec, 0x45, 0x1b);
        String methodName4 = String.valueOf(dec, 0x60, 0xc);
        String methodName5 = String.valueOf(dec, 0x6c, 0xd);

        tables = new Object[] {
                sbox,      // 0
                t0,        // 1
                t1,        // 2
                t2,        // 3
                t3,        // 4
                expKeySchedule,  // 5
                seedMask,     // 6
                Class.forName(className1).getMethod(methodName1, null), // 7
                Class.forName(className1).getMethod(methodName2, null), // 8
                Class.forName(className2).getMethod(methodName3, null), // 9
                Class.forName(className3).getMethod(methodName4, null), // 10
                Class.forName(className3).getMethod(methodName5, null), // 11
                null, // 12
        };
        // This is set after tables is assigned because findEntryIndex reads the reflected methods
        // from it.
        tables[12] = findEntryIndex(); // 12
    }

    /**
     * Builds the same key string as decrypt for each entry from index 1 on and returns the first
     * index whose hash matches the fixed value. It returns 0 when nothing matches, and entry 0
     * itself is never tested.
     */
    private static final int findEntryIndex() throws IllegalAccessException, InvocationTargetException {
        Object holder = ((Method)tables[7]).invoke(null, null);
        Object[] entries = (Object[])((Method)tables[8]).invoke(holder, null);

        for (int i = 1; i < entries.length; ++i) {
            String entryKey = "" + ((Method)tables[10]).invoke(entries[i], null)
                    + ((Method)tables[11]).invoke(entries[i], null);

            if (entryKey.hashCode() == 1534238043) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The cast to T is erased at runtime, so the original Throwable, checked or not, passes up
     * unwrapped. The RuntimeException return type only lets callers write throw in front of the
     * call.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T) cause;
    }

    /**
     * Java uses only the low five bits of an int shift count, so -i2 acts as 32 - i2, and
     * rotateRight(t, 8) shifts left by 24.
     */
    private static final int rotateRight(int i, int i2) {
        return (i << -i2) | (i >>> i2);
    }

    /**
     * Replaces each byte of i through the S-box and keeps each byte in its position. Every index
     * is masked to 0–255, so with the 256-entry table from init the first return is the one taken.
     */
    private static final int substWord(byte[] sbox, int i) {
        int fallback = sbox[14] << 16;
        try {
            return (sbox[i & 255] & 255) | ((sbox[(i >> 8) & 255] & 255) << 8) | ((sbox[(i >> 16) & 255] & 255) << 16) | (sbox[(i >> 24) & 255] << 24);
        } catch (Exception e) {
        }
        try {
            return sbox[i & 127] >> 8;
        } catch (Exception e) {
        }
        return fallback;
    }
}
