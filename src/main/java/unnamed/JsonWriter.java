/*
 * Serializes Java values to JSON text by recursive type dispatch into one StringBuilder that is
 * kept between calls. serialize allocates the buffer on first use, lets writeValue append the
 * whole value, copies the text out and resets the length, all under the instance lock. writeValue
 * therefore only works while serialize is running. String values, characters and map keys pass
 * through a shared ASCII escape table, and plain objects are written field by field through
 * reflection.
 */
package unnamed;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * A JSON serializer that reuses a single buffer to keep memory allocations low.
 */
public final class JsonWriter {

    /**
     * Indexed by character code below 128. A null slot means the character is written as is, and
     * characters at 128 or above are never escaped.
     */
    protected static final String[] ESCAPE_TABLE = new String[128];

    static {
        // Control characters must always be escaped.
        for (int i = 0x00; i <= 0x1F; i++) {
            ESCAPE_TABLE[i] = String.format("\\u%04x", i);
        }
        // Valid JSON requires " and \ to be escaped.
        ESCAPE_TABLE['"'] = "\\\"";
        ESCAPE_TABLE['\\'] = "\\\\";
        ESCAPE_TABLE['\t'] = "\\t";
        ESCAPE_TABLE['\b'] = "\\b";
        ESCAPE_TABLE['\n'] = "\\n";
        ESCAPE_TABLE['\r'] = "\\r";
        ESCAPE_TABLE['\f'] = "\\f";
    }

    /**
     * Null until the first serialize call. writeValue appends here and relies on serialize having
     * allocated it.
     */
    protected StringBuilder out;

    /**
     * The order of instanceof checks decides the output. Boxed numbers and booleans are appended
     * as their text, while arrays, maps, iterables and other objects recurse into writeValue for
     * every element, value or field.
     */
    protected final void writeValue(Object object) throws Exception {
        if (object == null) {
            out.append("null");
        } else if (object instanceof Float) {
            float value = (Float) object;
            // NaN and infinite values are written as null; other values use the float's decimal text, e.g. 1.5.
            if (Float.isNaN(value) || Float.isInfinite(value)) {
                out.append("null");
            } else {
                out.append(value);
            }
        } else if (object instanceof Integer) {
            int value = (Integer) object;
            out.append(value);
        } else if (object instanceof Long) {
            long value = (Long) object;
            out.append(value);
        } else if (object instanceof CharSequence) {
            CharSequence chars = (CharSequence) object;
            int length = chars.length();
            out.append('"');
            for (int i = 0; i < length; i++) {
                char c = chars.charAt(i);

                String escape = null;
                // Indexing the 128-entry table with a larger char would go out of bounds, so only
                // ASCII characters are looked up.
                if (c < 128) {
                    escape = ESCAPE_TABLE[c];
                }
                if (escape != null) {
                    out.append(escape);
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        } else if (object instanceof Boolean) {
            boolean value = (Boolean) object;
            out.append(value);
        } else if (object instanceof Double) {
            double value = (Double) object;
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                out.append("null");
            } else {
                out.append(value);
            }
        } else if (object instanceof Short) {
            short value = (Short) object;
            out.append(value);
        } else if (object instanceof Character) {
            // A Character is quoted and passed through the escape table.
            char value = (Character) object;
            out.append('"');
            appendEscaped(String.valueOf(value));
            out.append('"');
        } else if (object instanceof Byte) {
            byte value = (Byte) object;
            out.append(value);
        } else if (object.getClass().isArray()) {
            out.append('[');

            // java.lang.reflect.Array handles primitive and object arrays alike, so int[]{1, 2}
            // gives [1,2]. The first element is written without a comma, and an empty array gives
            // [].
            int length = Array.getLength(object);
            if (length > 0) {
                writeValue(Array.get(object, 0));
            }
            for (int i = 1; i < length; i++) {
                out.append(',');
                writeValue(Array.get(object, i));
            }
            out.append(']');
        } else if (object instanceof Enum) {
            Enum value = (Enum) object;

            // Enum constants are written as their quoted name, without passing through the escape
            // table.
            out.append('"');
            out.append(value.name());
            out.append('"');
        } else if (object instanceof Map) {
            Map map = (Map) object;
            boolean first = true;
            out.append('{');
            // Entries appear in the map's own iteration order.
            for (Object entryObject : map.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    out.append(',');
                }

                Map.Entry entry = (Map.Entry) entryObject;
                Object key = entry.getKey();
                out.append('"');
                // Keys are always wrapped in quotes, so Integer key 7 gives "7". Simple keys are
                // appended as text; other keys go through writeValue and are escaped inside the quotes.
                if (key instanceof Integer) {
                    out.append((int) key);
                } else if (key instanceof Float) {
                    out.append((float) key);
                } else if (key instanceof Long) {
                    out.append((long) key);
                }
                else if (key instanceof CharSequence) {
                    appendEscaped((CharSequence) key);
                } else if (key instanceof Boolean) {
                    out.append((boolean) key);
                } else if (key instanceof Double) {
                    out.append((double) key);
                } else if (key instanceof Short) {
                    out.append((short) key);
                } else if (key instanceof Character) {
                    appendEscaped(String.valueOf(key));
                } else if (key instanceof Byte) {
                    out.append((byte) key);
                } else if (key instanceof Enum) {
                    appendEscaped(((Enum) key).name());
                } else {
                    // The key is written into the buffer, copied back out, and the buffer is
                    // trimmed back to where it was, so the key text can be escaped inside quotes.
                    // For example, a List key holding the string a first produces ["a"], which
                    // becomes [\"a\"] between the outer quotes.
                    int start = out.length();
                    writeValue(key);
                    String keyText = out.substring(start);
                    out.setLength(start);
                    appendEscaped(keyText);
                }

                out.append('"');
                out.append(':');

                writeValue(entry.getValue());
            }
            out.append('}');
        } else if (object instanceof Iterable) {
            Iterable array = (Iterable) object;
            boolean first = true;
            out.append('[');
            for (Object obj : array) {
                if (first) {
                    first = false;
                } else {
                    out.append(',');
                }
                writeValue(obj);
            }
            out.append(']');
        } else {
            // object
            boolean first = true;
            out.append('{');

            // Walks from the runtime class up through every superclass, so subclass fields come
            // before inherited ones, with static, transient and synthetic fields left out.
            Class<?> clazz = object.getClass();
            do {
                Field[] fields = clazz.getDeclaredFields();

                for (Field field : fields) {
                    int modifiers = field.getModifiers();
                    if (field.isSynthetic() ||
                            Modifier.isStatic(modifiers) ||
                            Modifier.isTransient(modifiers)) {
                        continue;
                    }

                    if (first) {
                        first = false;
                    } else {
                        out.append(',');
                    }

                    out.append('"');
                    // Field names are written as they are, without passing through the escape
                    // table.
                    out.append(field.getName());
                    out.append('"');
                    out.append(':');

                    // Needed so that field.get can read private and protected fields.
                    field.setAccessible(true);
                    writeValue(field.get(object));
                }

                clazz = clazz.getSuperclass();
            } while (clazz != null);

            out.append('}');
        }
    }

    /**
     * Same per-character lookup as the CharSequence branch, but without surrounding quotes, which
     * the callers add.
     */
    private void appendEscaped(CharSequence chars) {
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            String escape = c < 128 ? ESCAPE_TABLE[c] : null;
            if (escape != null) {
                out.append(escape);
            } else {
                out.append(c);
            }
        }
    }

    /**
     * Returns null when writing throws an Exception. The buffer is emptied on both paths, so the
     * next call starts clean.
     */
    public final synchronized String serialize(Object object) {
        synchronized (this) {
            String jsonStr = null;
            try {
                // Allocated once and reused. setLength keeps this capacity, including any growth
                // from earlier large values.
                if (out == null) {
                    // 200,000 characters
                    out = new StringBuilder(200 * 1000);
                }

                writeValue(object);

                // This returns a copy
                jsonStr = out.toString();

                // Reset the buffer but we keep the same memory of the buffer
                out.setLength(0);
            } catch (Exception e) {
                out.setLength(0);
                e.printStackTrace();
            }

            return jsonStr;
        }
    }
}
