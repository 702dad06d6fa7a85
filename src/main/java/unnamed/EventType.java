package unnamed;

/**
 * Kinds of recorded events. The first five are the touch actions in the order and with the codes
 * DataManager stores (1 down, 2 pointer down, 3 move, 4 pointer up, 5 up); SessionManager relies
 * on their ordinals 0 (down), 2 (move) and 4 (up). value is the code written into the payload.
 */
public enum EventType {
    DOWN(1),
    POINTER_DOWN(2),
    MOVE(3),
    POINTER_UP(4),
    UP(5),
    ON_PAUSE(6),
    ON_STOP(7),
    ON_RESUME(8),
    KEY_DOWN(9),
    KEY_UP(10);

    public final int value;

    EventType(int value) {
        this.value = value;
    }

    /**
     * The type with the given code, e.g. a stored touch action; null for an unknown code.
     */
    public static EventType fromValue(int value) {
        for (EventType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
