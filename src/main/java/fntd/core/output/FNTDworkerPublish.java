package fntd.core.output;

/**
 * What a worker publishes to the workflow's listeners. The type is a bit mask: 1 carries a
 * message text, 0x20 shows the progress bar, 0x40 hides it.
 */
public class FNTDworkerPublish {

    private final int type;
    private final String message;

    public FNTDworkerPublish(int type) {
        this(type, "");
    }

    public FNTDworkerPublish(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
