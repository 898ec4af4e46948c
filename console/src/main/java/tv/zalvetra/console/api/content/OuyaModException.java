package tv.zalvetra.console.api.content;

/**
 * Thrown when a mod cannot be saved; the code says which check failed.
 */
public class OuyaModException extends Exception {
    private final int code;

    public OuyaModException(int code) {
        super("Mod check failed: " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
