/*
 * Checks Ed25519 signatures using arbitrary-precision arithmetic modulo 2^255-19. The static block
 * derives the curve constants and the base point once. verifySignature decodes the key and
 * signature, hashes them together with the message, and compares two points built by
 * scalarMultiply and addPoints. Decoding goes through decodeLittleEndian and recoverX, and
 * pointsEqual compares projective points without inversion. Malformed input yields false rather
 * than an exception.
 */
package app.speedtest;

import static java.math.BigInteger.ONE;
import static java.math.BigInteger.ZERO;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

/** Ed25519 signature verification; points are kept in extended coordinates (X, Y, Z, T). */
public abstract class Ed25519Math {
    public static final BigInteger[] basePoints;
    public static final BigInteger curveD;
    public static final BigInteger order;
    public static final BigInteger prime;
    public static final BigInteger sqrtMinusOne;
    public static final BigInteger twoD;

    static {
        BigInteger p = ONE.shiftLeft(255).subtract(BigInteger.valueOf(19L));
        prime = p;
        order = ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
        // d is -121665/121666, with the division done through a Fermat inverse by raising to p-2.
        curveD = BigInteger.valueOf(-121665L).multiply(BigInteger.valueOf(121666L).modPow(p.subtract(BigInteger.valueOf(2L)), p)).mod(p);
        twoD = curveD.shiftLeft(1).mod(prime);
        // 2^((p-1)/4) is a square root of -1 mod p; recoverX uses it to correct a wrong root
        // candidate.
        sqrtMinusOne = BigInteger.valueOf(2L).modPow(prime.subtract(ONE).shiftRight(2), prime);
        // The base point has y = 4/5 and the even x, hence sign 0.
        BigInteger by = BigInteger.valueOf(4L).multiply(BigInteger.valueOf(5L).modPow(prime.subtract(BigInteger.valueOf(2L)), prime)).mod(prime);
        BigInteger bx = recoverX(by, 0);
        basePoints = new BigInteger[]{bx, by, ONE, bx.multiply(by).mod(prime)};
    }

    public static boolean verifySignature(byte[] pubKey, byte[] msg, byte[] sig) {
        // Keys must be exactly 32 bytes and signatures exactly 64; null values or other lengths
        // return false before any hashing.
        if (pubKey != null && sig != null && pubKey.length == 32 && sig.length == 64) {
            try {
                BigInteger[] A = decodePoint(pubKey);
                if (A == null) {
                    return false;
                }
                // R is decoded from the first 32 signature bytes, because decodePoint reads only
                // bytes 0 to 31.
                BigInteger[] R = decodePoint(sig);
                if (R == null) {
                    return false;
                }
                BigInteger S = decodeLittleEndian(sig, 32, 32);
                // S must already be below the group order; larger values are rejected.
                if (S.compareTo(order) >= 0) {
                    return false;
                }
                MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
                sha512.update(sig, 0, 32);
                sha512.update(pubKey);
                sha512.update(msg);
                // k is the SHA-512 of R, the public key and the message, read little-endian and
                // reduced mod the order.
                BigInteger k = decodeLittleEndian(sha512.digest(), 0, 64).mod(order);
                // Valid when S*B == R + k*A.
                return pointsEqual(scalarMultiply(S, basePoints), addPoints(R, scalarMultiply(k, A)));
            } catch (Exception ignored) {

            }
        }
        return false;
    }

    public static BigInteger[] addPoints(BigInteger[] p, BigInteger[] q) {
        // Extended-coordinate addition for the a = -1 curve; the same formula also doubles a point
        // when p and q are the same.
        BigInteger a = p[1].subtract(p[0]).multiply(q[1].subtract(q[0])).mod(prime);
        BigInteger b = p[1].add(p[0]).multiply(q[1].add(q[0])).mod(prime);
        BigInteger c = p[3].multiply(twoD).multiply(q[3]).mod(prime);
        BigInteger d = p[2].shiftLeft(1).multiply(q[2]).mod(prime);
        BigInteger asub = b.subtract(a);
        BigInteger dsubc = d.subtract(c);
        BigInteger dplusc = d.add(c);
        BigInteger bplusa = b.add(a);
        return new BigInteger[]{
                asub.multiply(dsubc).mod(prime),
                dplusc.multiply(bplusa).mod(prime),
                dsubc.multiply(dplusc).mod(prime),
                asub.multiply(bplusa).mod(prime)
        };
    }

    public static BigInteger[] decodePoint(byte[] enc) {
        byte[] encCopy = Arrays.copyOfRange(enc, 0, 32);
        byte lastByte = encCopy[31];
        // Bit 255 carries the parity of x and is cleared before y is read.
        encCopy[31] = (byte) (lastByte & Byte.MAX_VALUE);
        BigInteger y = decodeLittleEndian(encCopy, 0, 32);
        int sign = (lastByte >> 7) & 1;
        BigInteger x = recoverX(y, sign);
        if (x == null) {
            return null;
        }
        return new BigInteger[]{x, y, ONE, x.multiply(y).mod(prime)};
    }

    public static BigInteger recoverX(BigInteger y, int sign) {
        if (y.compareTo(prime) >= 0) {
            return null;
        }
        BigInteger y2 = y.multiply(y);
        BigInteger u = y2.subtract(ONE);
        BigInteger v = curveD.multiply(y2).add(ONE);
        BigInteger vInv = v.modPow(prime.subtract(BigInteger.valueOf(2L)), prime);
        BigInteger xx = u.multiply(vInv).mod(prime);
        if (xx.signum() == 0) {
            // x = 0 has no odd form, so sign 1 together with x = 0 is invalid.
            return sign == 1 ? null : BigInteger.ZERO;
        }
        // The candidate root is xx^((p+3)/8). When its square is wrong it is multiplied by
        // sqrt(-1), and if the square is still wrong then y is not on the curve.
        BigInteger x = xx.modPow(prime.add(BigInteger.valueOf(3L)).shiftRight(3), prime);
        if (x.multiply(x).subtract(xx).mod(prime).signum() != 0) {
            x = x.multiply(sqrtMinusOne).mod(prime);
        }
        if (x.multiply(x).subtract(xx).mod(prime).signum() != 0) {
            return null;
        }
        // Negating mod p flips the parity, which gives the x whose low bit matches the requested
        // sign.
        if (((x.testBit(0) ? 1 : 0) != sign)) {
            x = prime.subtract(x);
        }
        return x;
    }

    public static BigInteger decodeLittleEndian(byte[] bs, int offset, int length) {
        // The extra leading zero byte keeps the value non-negative.
        byte[] buf = new byte[length + 1];
        for (int i = 0; i < length; i++) {
            // Example: the bytes {0x01, 0x02} become buf {0, 0x02, 0x01}, which is the value 513.
            buf[length - i] = bs[offset + i];
        }
        return new BigInteger(buf);
    }

    public static boolean pointsEqual(BigInteger[] p, BigInteger[] q) {
        // Cross-multiplying by Z compares X/Z and Y/Z without computing inverses.
        BigInteger cx = p[0].multiply(q[2]).subtract(q[0].multiply(p[2]));
        BigInteger cy = p[1].multiply(q[2]).subtract(q[1].multiply(p[2]));
        return cx.mod(prime).signum() == 0 && cy.mod(prime).signum() == 0;
    }

    public static BigInteger[] scalarMultiply(BigInteger s, BigInteger[] pt) {
        // (0, 1, 1, 0) is the identity, so s = 0 returns it unchanged.
        BigInteger[] result = new BigInteger[]{ZERO, ONE, ONE, ZERO};
        // Double-and-add from the top bit: for s = 5 (binary 101) the steps give P, then 2P, then
        // 5P.
        for (int i = s.bitLength() - 1; i >= 0; i--) {
            result = addPoints(result, result);
            if (s.testBit(i)) {
                result = addPoints(result, pt);
            }
        }
        return result;
    }
}
