/*
 * Identifies a class by package name plus simple name, with value equality and a slash-separated
 * text form.
 */
package unnamed;

public final class ClassKey {
    public final QualifiedName packageName;
    public final SimpleName simpleName;

    static {
        QualifiedName.fromName(NameConstants.DEFAULT_NAME);
    }

    public ClassKey(QualifiedName packageName, SimpleName simpleName) {
        this.packageName = packageName;
        this.simpleName = simpleName;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ClassKey) {
                ClassKey classKey = (ClassKey) obj;
                // Equal only when both parts match. Package names are compared through
                // ObjectsUtil.equal and simple names through equals.
                if (ObjectsUtil.equal(this.packageName, classKey.packageName) && this.simpleName.equals(classKey.simpleName)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // For example, a package hash of 1 and a simple hash of 2 give (2 + 961) * 31 = 29853.
        int i = this.packageName.hashCode() * 961;
        return (this.simpleName.hashCode() + i) * 31;
    }

    @Override
    public final String toString() {
        // Dots become slashes, so package text a.b with a simple name printing as C reads a/b/C.
        String b = this.packageName.asText().replace('.', '/');
        return b + "/" + this.simpleName;
    }
}
