/*
 * Holds a screen's horizontal and vertical density values, which can be changed in place, and
 * prints them in toString.
 */
package unnamed;

public final class Resolution {
    public float xdpi;
    public float ydpi;

    public Resolution(float xdpi, float ydpi) {
        this.xdpi = xdpi;
        this.ydpi = ydpi;
    }

    @Override
    public final String toString() {
        return "AndroidResolution{" +
                "xdpi=" + xdpi +
                ", ydpi=" + ydpi +
                '}';
    }
}
