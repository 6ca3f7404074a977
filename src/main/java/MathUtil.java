/**
 * Fixed point arithmetic with 6 fraction bits (1.0 = 64).
 */
public final class MathUtil {

    public static int toFixed(int whole, int thousandths) {
        return (whole << 6) + thousandths * 64 / 1000;
    }

    public static int fromFixed(int fx) {
        return fx >> 6;
    }

    /**
     * Square root of a fixed point value, in fixed point.
     */
    public static int sqrt(int fx) {
        long n = (long) fx << 6;
        if (n <= 0) {
            return 0;
        }
        long root = (long) Math.sqrt((double) n);
        while (root * root > n) {
            root--;
        }
        while ((root + 1) * (root + 1) <= n) {
            root++;
        }
        return (int) root;
    }

    /**
     * Sine of an angle given in 1/65536 of a turn, from -64 to 64.
     */
    public static int wave(int angle) {
        return (int) Math.floor(Math.sin((angle & 0xFFFF) * Math.PI / 32768) * 64 + 0.5);
    }
}
