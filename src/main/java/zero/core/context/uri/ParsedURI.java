package zero.core.context.uri;

/**
 * A global-context path split into its zone ("config"), the key inside the zone ("timer/tasks",
 * no leading slash) and an optional field of a map value (the text after '#').
 */
public class ParsedURI {

    public final String zone;
    public final String key;
    public final String field;

    ParsedURI(String zone, String key, String field) {
        this.zone = zone;
        this.key = key;
        this.field = field;
    }

    /**
     * The field of the map value that parent names, for example parent "/config/interpreters" and
     * field ".class" stand for "/config/interpreters#.class".
     */
    public ParsedURI(ParsedURI parent, String field) {
        this(parent.zone, parent.key, field);
    }

    public String getPath() {
        return "/" + zone + (key.isEmpty() ? "" : "/" + key);
    }

    @Override
    public String toString() {
        return getPath() + (field == null ? "" : "#" + field);
    }
}
