package com.elvilor.app;

/**
 * Splits a title for the tags: "Artist - Title" or "Artist - Album - Title", with the parts
 * separated by a dash (hyphen, en or em dash) between spaces. getKeyword is the title,
 * getExtra the album (the title again when the name has no album part) and getLink the artist.
 * A title without such a dash does not match.
 */
class SourceMatcher {

    /**
     * The dash needs whitespace on both sides, so a hyphen inside a word does not split the title.
     */
    private static final String PART_SEPARATOR = "\\s+[-\u2013\u2014]\\s+";

    private final boolean matched;
    private String keyword;
    private String extra;
    private String link;

    SourceMatcher(String title) {
        String[] parts = title == null ? new String[0] : title.trim().split(PART_SEPARATOR);
        // For example, "A - B - C - D" gives artist "A", album "B - C" and title "D". An empty
        // first or last part fails the match, and all getters then return null.
        matched = parts.length >= 2 && !parts[0].trim().isEmpty() && !parts[parts.length - 1].trim().isEmpty();
        if (matched) {
            link = parts[0].trim();
            keyword = parts[parts.length - 1].trim();
            extra = parts.length >= 3 ? joinMiddle(parts) : keyword;
        }
    }

    /** The parts between the artist and the title, joined with " - ". */
    private static String joinMiddle(String[] parts) {
        StringBuilder middle = new StringBuilder(parts[1].trim());
        for (int i = 2; i < parts.length - 1; i++) {
            middle.append(" - ").append(parts[i].trim());
        }
        return middle.toString();
    }

    boolean isMatched() {
        return matched;
    }

    String getKeyword() {
        return keyword;
    }

    String getExtra() {
        return extra;
    }

    String getLink() {
        return link;
    }
}
