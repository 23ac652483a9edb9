// Stand-in part: the video catalogue that the remote video servers search, page and suggest from.
// It is read from catalogue.json at the classpath root (stubs/server/data/catalogue.json).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Catalogue {

    /** One catalogue entry. */
    static final class Entry {
        String id;
        String title;
        String artist;
        int duration;
        long views;
        String category;
        String published;
        String description;
        String thumbnail;
        boolean restricted;
        boolean redirect;
        List<String> lyrics = new ArrayList<>();

        String artistAndTitle() {
            return artist + " - " + title;
        }

        /** The title as the video sites show it: "Artist - Title" for music, else the title. */
        String displayTitle() {
            return category.equals("music") ? artistAndTitle() : title;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final Map<String, String> aliases = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    static Catalogue load() {
        Catalogue catalogue = new Catalogue();
        Map<String, Object> doc = (Map<String, Object>) Json.parse(new String(resource("/catalogue.json"), StandardCharsets.UTF_8));
        Object aliases = doc.get("aliases");
        if (aliases instanceof Map) {
            for (Map.Entry<String, Object> a : ((Map<String, Object>) aliases).entrySet()) {
                catalogue.aliases.put(a.getKey(), String.valueOf(a.getValue()));
            }
        }
        for (Object o : (List<Object>) doc.get("items")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Entry e = new Entry();
            e.id = (String) m.get("id");
            e.title = (String) m.get("title");
            e.artist = (String) m.get("artist");
            e.duration = ((Number) m.get("duration")).intValue();
            e.views = ((Number) m.get("views")).longValue();
            e.category = (String) m.get("category");
            e.published = (String) m.get("published");
            e.description = m.containsKey("description") ? (String) m.get("description") : "";
            e.thumbnail = (String) m.get("thumbnail");
            e.restricted = Boolean.TRUE.equals(m.get("restricted"));
            e.redirect = Boolean.TRUE.equals(m.get("redirect"));
            if (m.get("lyrics") instanceof List) {
                for (Object line : (List<Object>) m.get("lyrics")) e.lyrics.add(String.valueOf(line));
            }
            catalogue.entries.add(e);
        }
        return catalogue;
    }

    /** Bytes of a classpath resource (a file of stubs/server/data). */
    static byte[] resource(String name) {
        InputStream in = Catalogue.class.getResourceAsStream(name);
        if (in == null) throw new IllegalStateException("stub server data missing on the classpath: " + name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing more to read
            }
        }
    }

    List<Entry> all() {
        return Collections.unmodifiableList(entries);
    }

    /** The entry with this id, or the one an alias names (for example the featured item); null if none. */
    Entry find(String id) {
        if (id == null) return null;
        String target = aliases.containsKey(id) ? aliases.get(id) : id;
        for (Entry e : entries) {
            if (e.id.equals(target)) return e;
        }
        return null;
    }

    /**
     * Case-insensitive substring search of title and artist. Title hits come before artist-only
     * hits; within each group the most viewed first. Restricted entries are left out when asked.
     */
    List<Entry> search(String query, boolean restrictedMode) {
        String q = normalize(query);
        List<Entry> titleHits = new ArrayList<>();
        List<Entry> artistHits = new ArrayList<>();
        for (Entry e : entries) {
            if (restrictedMode && e.restricted) continue;
            if (q.isEmpty() || normalize(e.title).contains(q)) titleHits.add(e);
            else if (normalize(e.artist).contains(q) || normalize(e.artistAndTitle()).contains(q)) artistHits.add(e);
        }
        sortByViews(titleHits);
        sortByViews(artistHits);
        titleHits.addAll(artistHits);
        return titleHits;
    }

    /** The entries of one category, most viewed first. */
    List<Entry> category(String name, boolean restrictedMode) {
        List<Entry> found = new ArrayList<>();
        for (Entry e : entries) {
            if (restrictedMode && e.restricted) continue;
            if (e.category.equalsIgnoreCase(name)) found.add(e);
        }
        sortByViews(found);
        return found;
    }

    /** The most viewed entries, at most limit of them. */
    List<Entry> top(int limit, boolean restrictedMode) {
        List<Entry> found = new ArrayList<>();
        for (Entry e : entries) {
            if (!(restrictedMode && e.restricted)) found.add(e);
        }
        sortByViews(found);
        return found.subList(0, Math.min(limit, found.size()));
    }

    /**
     * Completions for typed text: titles and artists that start with it first, then those that
     * contain it, without repeats, at most limit.
     */
    List<String> suggest(String text, int limit) {
        String q = normalize(text);
        Set<String> prefix = new LinkedHashSet<>();
        Set<String> inner = new LinkedHashSet<>();
        List<Entry> byViews = new ArrayList<>(entries);
        sortByViews(byViews);
        for (Entry e : byViews) {
            for (String candidate : new String[]{e.title, e.artist}) {
                String c = normalize(candidate);
                if (q.isEmpty()) continue;
                if (c.startsWith(q)) prefix.add(candidate.toLowerCase(Locale.ROOT));
                else if (c.contains(q)) inner.add(candidate.toLowerCase(Locale.ROOT));
            }
        }
        List<String> out = new ArrayList<>(prefix);
        for (String s : inner) {
            if (!out.contains(s)) out.add(s);
        }
        return out.subList(0, Math.min(limit, out.size()));
    }

    /**
     * Entries with lyrics that fit a lyrics query: the query names the title (or "artist - title"),
     * or the title or artist contains the query.
     */
    List<Entry> lyricsSearch(String query) {
        String q = normalize(query);
        List<Entry> found = new ArrayList<>();
        if (q.isEmpty()) return found;
        for (Entry e : entries) {
            if (e.lyrics.isEmpty()) continue;
            String title = normalize(e.title);
            if (q.contains(title) || title.contains(q) || normalize(e.artistAndTitle()).contains(q)
                    || normalize(e.artist).contains(q)) {
                found.add(e);
            }
        }
        sortByViews(found);
        return found;
    }

    /** Lower case, runs of white space as one space, trimmed. */
    static String normalize(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    private static void sortByViews(List<Entry> list) {
        Collections.sort(list, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return Long.compare(b.views, a.views);
            }
        });
    }
}
