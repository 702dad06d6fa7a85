package unnamed;

/**
 * One display configuration: real (physical) and usable size in pixels and the dpi. A value that
 * could not be read is -1.
 */
public final class DisplayInfo extends DataPoint {

	public int realWidth = -1;
	public int realHeight = -1;
	public int width = -1;
	public int height = -1;
	public float xdpi = -1.0f;
	public float ydpi = -1.0f;

	/**
	 * An empty ring-buffer slot.
	 */
	public DisplayInfo() {
		super();
	}

	public DisplayInfo(long timestamp, int realWidth, int realHeight, int width, int height,
			float xdpi, float ydpi) {
		super();
		this.timestamp = timestamp;
		this.realWidth = realWidth;
		this.realHeight = realHeight;
		this.width = width;
		this.height = height;
		this.xdpi = xdpi;
		this.ydpi = ydpi;
	}

	/**
	 * A copy of info; with null (no display read yet) every value stays unknown.
	 */
	public DisplayInfo(DisplayInfo info) {
		super();
		if (null != info) info.copyTo(this);
	}

	/**
	 * Whether another reading describes the same configuration; the time is not compared.
	 */
	public boolean isSameAs(DisplayInfo other) {
		return null != other
				&& realWidth == other.realWidth && realHeight == other.realHeight
				&& width == other.width && height == other.height
				&& xdpi == other.xdpi && ydpi == other.ydpi;
	}

	@Override
	public DisplayInfo copy() {
		DisplayInfo copy = new DisplayInfo();
		copyTo(copy);
		return copy;
	}

	@Override
	public void copyTo(DataPoint target) {
		DisplayInfo info = (DisplayInfo) target;
		info.timestamp = timestamp;
		info.realWidth = realWidth;
		info.realHeight = realHeight;
		info.width = width;
		info.height = height;
		info.xdpi = xdpi;
		info.ydpi = ydpi;
	}

	/**
	 * [timestamp, realWidth, realHeight, width, height, xdpi, ydpi]
	 */
	@Override
	public Double[] toValues() {
		return new Double[]{(double) timestamp, (double) realWidth, (double) realHeight,
				(double) width, (double) height, (double) xdpi, (double) ydpi};
	}

	@Override
	public boolean isDuplicateOf(DataPoint another) {
		return another instanceof DisplayInfo && timestamp == another.timestamp
				&& isSameAs((DisplayInfo) another);
	}

	@Override
	public String toString() {
		return "DisplayInfo{" +
				"realWidth=" + realWidth +
				", realHeight=" + realHeight +
				", width=" + width +
				", height=" + height +
				", xdpi=" + xdpi +
				", ydpi=" + ydpi +
				", timestamp=" + timestamp +
				'}';
	}

}
