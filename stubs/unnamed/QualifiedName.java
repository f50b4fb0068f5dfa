/*
 * Minimal stand-in declaration for a library internal that the file
 * ClassKey.java references.
 */
package unnamed;

public final class QualifiedName {
    private final String text;

    private QualifiedName(String text) {
        this.text = text;
    }

    public static QualifiedName fromName(String name) {
        return new QualifiedName(name);
    }

    public String asText() {
        return this.text;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof QualifiedName && this.text.equals(((QualifiedName) obj).text);
    }

    @Override
    public int hashCode() {
        return this.text.hashCode();
    }
}
