/*
 * Routes every read and write of the process's global context. Each path is parsed by URIParser,
 * its zone name is looked up in the shared Context's ZoneRegistry, and the key is handed to that
 * zone's handler. A "#field" suffix makes reads pick one entry of a map value and makes writes
 * store a copy of the map with that entry set. Handlers return Context.NO_VALUE for absent keys,
 * which is how reads tell an absent value from a stored one and fall back to the default.
 */
package zero.core.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;
import zero.core.context.zones.ZoneHandler;

/**
 * The process's global context: values under "/zone/key" paths, "path#field" naming one field of
 * a map value.
 */
public class GlobalContext {

    private static final Context context = new Context();

    public static Context getContext() {
        return context;
    }

    /**
     * An unknown zone fails loudly: "/nozone/x" throws IllegalArgumentException instead of reading
     * as absent.
     */
    private static ZoneHandler zone(ParsedURI uri) {
        final ZoneHandler zone = context.getZoneRegistry().getZoneHandler(uri.zone);
        if (zone == null) {
            throw new IllegalArgumentException("No zone for " + uri);
        }
        return zone;
    }

    public static Object zget(String path) {
        return zget(URIParser.parse(path), null);
    }

    public static Object zget(String path, Object defaultValue) {
        return zget(URIParser.parse(path), defaultValue);
    }

    @SuppressWarnings("unchecked")
    public static <T> T zget(ParsedURI uri, T defaultValue) {
        Object value = zone(uri).get(uri.key);
        // For "/config/a#f", when the value at "a" is a map holding key "f" its entry is returned,
        // even a null one; a value that is not a map, or a map without "f", gives defaultValue.
        if (value != Context.NO_VALUE && uri.field != null) {
            value = value instanceof Map && ((Map<?, ?>) value).containsKey(uri.field)
                    ? ((Map<?, ?>) value).get(uri.field) : Context.NO_VALUE;
        }
        // The cast is unchecked, so a wrong T shows up only as a ClassCastException where the
        // caller uses the result.
        return value == Context.NO_VALUE ? defaultValue : (T) value;
    }

    @SuppressWarnings("unchecked")
    public static void zput(String path, Object value) {
        final ParsedURI uri = URIParser.parse(path);
        final ZoneHandler zone = zone(uri);
        if (uri.field != null) {
            final Object old = zone.get(uri.key);
            // The old map is copied rather than changed in place, and the new map is written back
            // through zone.put, so persisting zones store the change; an old value that is not a
            // map is replaced by a map holding only this field.
            final Map<String, Object> map = old instanceof Map
                    ? new HashMap<String, Object>((Map<String, Object>) old) : new HashMap<String, Object>();
            map.put(uri.field, value);
            value = map;
        }
        zone.put(uri.key, value);
    }

    public static boolean zcontains(String path) {
        final ParsedURI uri = URIParser.parse(path);
        if (uri.field != null) {
            // With a field, present means the map holds that key; passing NO_VALUE as the default
            // tells a stored null apart from an absent entry.
            return zget(uri, Context.NO_VALUE) != Context.NO_VALUE;
        }
        return zone(uri).contains(uri.key);
    }

    public static boolean zdelete(String path) {
        final ParsedURI uri = URIParser.parse(path);
        // Any field is ignored here: "/a/b#f" deletes the whole value at key "b" of zone "a".
        return zone(uri).delete(uri.key);
    }

    /**
     * The children one level below path: their full paths, or with fullPaths false their names.
     */
    public static List<String> zlist(String path, boolean fullPaths) {
        final ParsedURI uri = URIParser.parse(path);
        // With keys "hosts/h1/cpu" and "hosts/h1/mem" in the appliance zone,
        // zlist("/appliance/hosts", true) gives "/appliance/hosts/h1" once, since the handlers'
        // list returns full paths starting with the zone's name.
        final String prefix = uri.getPath() + "/";
        final List<String> children = new ArrayList<String>();
        for (String p : zone(uri).list(uri.key)) {
            if (p.startsWith(prefix)) {
                final String rest = p.substring(prefix.length());
                final int slash = rest.indexOf('/');
                final String child = slash < 0 ? rest : rest.substring(0, slash);
                final String item = fullPaths ? prefix + child : child;
                // The duplicate check keeps children in first-seen order, at a cost that grows
                // with the square of their number.
                if (!children.contains(item)) {
                    children.add(item);
                }
            }
        }
        return children;
    }
}
