/*
 * An immutable error value that pairs a numeric code with a description; toString shows both.
 */
package games.my.mrgs;

public class MRGSError {

    private final int code;
    private final String description;

    public MRGSError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // A null description prints as 'null' inside the quotes.
        return "MRGSError{code=" + code + ", description='" + description + "'}";
    }
}
