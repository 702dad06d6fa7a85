/*
 * Appends first, middle and last to sb in that order and returns the same builder for chaining.
 */
package unnamed;

public final class StringAppender {
    public static StringBuilder appendParts(StringBuilder sb, String first, char middle, String last) {
        return sb.append(first)
                .append(middle)
                .append(last);
    }
}
