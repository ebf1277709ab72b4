package unnamed;

public final class MathUtils
{
    /**
     * angle is binary: 65536 is a full turn. The result is in 1/256 units, so sin(16384) is 256.
     */
    public static final int sin(int angle)
    {
        return (int) (Math.sin((angle & 0xFFFF) * Math.PI / 32768) * 256);
    }
}
