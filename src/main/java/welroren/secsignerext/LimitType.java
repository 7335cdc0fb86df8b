package welroren.secsignerext;

/**
 * The kinds of quota a licence (or a user contingent) limits: one per kind of signature, seal,
 * identification and SMS. Each has the text id of its name, which the licence notifications show.
 * Notifications store the kind by its {@link #name()}.
 */
public enum LimitType {
    /**
     * Notifications store name() and read it back with valueOf. Renaming a constant makes stored
     * notifications throw, while reordering does not matter.
     */
    SIMPLE_SIGNATURE("71000169"),
    ADVANCED_SIGNATURE("71000170"),
    IDENTIFICATION("71000171"),
    ADVANCED_SEAL("71000172"),
    QUALIFIED_SEAL_IDENTIFICATION("71000173"),
    QUALIFIED_SIGNATURE("71000174"),
    QUALIFIED_SEAL("71000175"),
    SIMPLE_REMOTE_SIGNATURE("71000176"),
    ADVANCED_REMOTE_SIGNATURE("71000177"),
    QUALIFIED_REMOTE_SIGNATURE("71000178"),
    QUALIFIED_REMOTE_SEAL("71000179"),
    SMS("94000068");

    private final String messageKey;

    LimitType(String messageKey) {
        this.messageKey = messageKey;
    }

    /**
     * The text id of the kind's name.
     */
    public String messageKey() {
        return messageKey;
    }
}
