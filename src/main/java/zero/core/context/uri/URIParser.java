/*
 * Splits a global-context path into zone, key and field for GlobalContext and its zone handlers.
 */
package zero.core.context.uri;

public class URIParser {

    /**
     * "/zone/a/b#f" gives zone "zone", key "a/b" and field "f".
     */
    public static ParsedURI parse(String uri) {
        String field = null;
        final int hash = uri.indexOf('#');
        if (hash >= 0) {
            field = uri.substring(hash + 1);
            uri = uri.substring(0, hash);
        }
        // The check runs after the field is cut off, so a bare "#f" fails too.
        if (!uri.startsWith("/")) {
            throw new IllegalArgumentException("Not a global context path: " + uri);
        }
        String path = uri.substring(1);
        // Trailing slashes are dropped, so "/config/a/" and "/config/a" name one key, and
        // "/config" gives zone "config" with an empty key.
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        final int slash = path.indexOf('/');
        return slash < 0 ? new ParsedURI(path, "", field)
                : new ParsedURI(path.substring(0, slash), path.substring(slash + 1), field);
    }
}
