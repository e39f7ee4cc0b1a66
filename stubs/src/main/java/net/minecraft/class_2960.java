// Stand-in for Minecraft's Identifier (class_2960): namespace:path.
package net.minecraft;

public final class class_2960 implements Comparable<class_2960> {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    private static boolean valid(String part, boolean path) {
        for (char c : part.toCharArray()) {
            boolean ok = c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || (path && c == '/');
            if (!ok) return false;
        }
        // An empty part is rejected, so ":path" throws here, whereas Minecraft reads a leading
        // colon as the minecraft namespace.
        return !part.isEmpty();
    }

    /** of(namespace, path) */
    public static class_2960 method_60655(String namespace, String path) {
        if (!valid(namespace, false) || !valid(path, true)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        return new class_2960(namespace, path);
    }

    /** of("namespace:path") */
    public static class_2960 method_60654(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? method_60655("minecraft", id) : method_60655(id.substring(0, colon), id.substring(colon + 1));
    }

    /** ofVanilla */
    public static class_2960 method_60656(String path) { return method_60655("minecraft", path); }

    /** tryParse */
    public static class_2960 method_12829(String id) {
        try {
            return method_60654(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** getNamespace */
    public String method_12836() { return namespace; }
    /** getPath */
    public String method_12832() { return path; }

    @Override
    public String toString() { return namespace + ":" + path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() { return toString().hashCode(); }

    /**
     * Orders by the whole "namespace:path" string; Minecraft's Identifier compares paths first,
     * then namespaces.
     */
    @Override
    public int compareTo(class_2960 o) { return toString().compareTo(o.toString()); }
}
