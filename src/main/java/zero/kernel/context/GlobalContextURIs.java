/*
 * Parses the global-context keys for interpreters, handlers and the current event's name once, at
 * class load. All callers then share the same parsed objects.
 */
package zero.kernel.context;

import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;

public class GlobalContextURIs {

    public static class Config {
        public static final ParsedURI INTERPRETERS = URIParser.parse("/config/interpreters");
        public static final ParsedURI HANDLERS = URIParser.parse("/config/handlers");
    }

    public static class Event {
        public static final ParsedURI NAME = URIParser.parse("/event/name");
    }
}
