// String helpers handed to scripts by zero.groovy.bindings.StringUtilsBindings.

/** The text with its first letter in upper case. */
def capitalize(s) {
    s ? s[0].toUpperCase() + s.substring(1) : s
}

/** s in the case pattern of match: all upper, all lower, or capitalized; else s as it is. */
def matchCase(s, match) {
    if (!s || !match) return s
    if (match == match.toUpperCase() && match != match.toLowerCase()) return s.toUpperCase()
    if (match == match.toLowerCase()) return s.toLowerCase()
    if (match == capitalize(match.toLowerCase())) return capitalize(s.toLowerCase())
    s
}

/** English plural: city -> cities, box -> boxes, user -> users. */
def pluralize(s) {
    if (s ==~ /(?i).*[^aeiou]y/) return matchCase(s[0..-2] + 'ies', s)
    if (s ==~ /(?i).*(s|x|z|ch|sh)/) return matchCase(s + 'es', s)
    matchCase(s + 's', s)
}

/** English singular, the inverse of pluralize. */
def singularize(s) {
    if (s ==~ /(?i).*[^aeiou]ies/) return matchCase(s[0..-4] + 'y', s)
    if (s ==~ /(?i).*(ss|x|z|ch|sh)es/) return s[0..-3]
    if (s ==~ /(?i).*[^s]s/) return s[0..-2]
    s
}

/** The id made safe as one global-context path segment: anything but letters, digits, '.', '-' and '_' becomes '_'. */
def normalizeForGC(id) {
    id == null ? null : id.toString().replaceAll(/[^A-Za-z0-9._-]/, '_')
}
