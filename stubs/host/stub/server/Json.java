/*
 * Stand-in for the fleet-tracking server (not the app's code, not a real server): a small JSON
 * reader for its data file. Objects become Json.Obj (a map with typed getters), arrays Lists,
 * numbers Long or Double.
 */
package stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

final class Json {
    private final String text;
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value();
        json.skipSpace();
        if (json.pos != text.length())
            throw json.error("end of data expected");
        return value;
    }

    /** A JSON object; a missing number reads 0, a missing string "", a missing list empty. */
    static final class Obj extends LinkedHashMap<String, Object> {
        long l(String key) { return get(key) instanceof Number ? ((Number) get(key)).longValue() : 0; }
        int i(String key) { return (int) l(key); }
        double d(String key) { return get(key) instanceof Number ? ((Number) get(key)).doubleValue() : 0; }
        String s(String key) { return get(key) == null ? "" : get(key).toString(); }
        boolean b(String key) { return Boolean.TRUE.equals(get(key)); }

        @SuppressWarnings("unchecked")
        List<Object> list(String key) { return get(key) instanceof List ? (List<Object>) get(key) : new ArrayList<>(); }

        List<Obj> objs(String key) {
            List<Obj> result = new ArrayList<>();
            for (Object o : list(key))
                result.add((Obj) o);
            return result;
        }
    }

    /** Item i of a JSON array of numbers, such as a track point [lat, lng, speed, direction]. */
    static double at(Object array, int i) {
        return ((Number) ((List<?>) array).get(i)).doubleValue();
    }

    private Object value() {
        skipSpace();
        char c = pos < text.length() ? text.charAt(pos) : 0;
        if (c == '{') {
            pos++;
            Obj obj = new Obj();
            if (!skipIf('}')) {
                do {
                    skipSpace();
                    String key = string();
                    expect(':');
                    obj.put(key, value());
                } while (skipIf(','));
                expect('}');
            }
            return obj;
        }
        if (c == '[') {
            pos++;
            List<Object> list = new ArrayList<>();
            if (!skipIf(']')) {
                do {
                    list.add(value());
                } while (skipIf(','));
                expect(']');
            }
            return list;
        }
        if (c == '"')
            return string();
        for (String word : new String[] {"true", "false", "null"})
            if (text.startsWith(word, pos)) {
                pos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word.equals("true"));
            }
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
            pos++;
        String number = text.substring(start, pos);
        if (number.isEmpty())
            throw error("value expected");
        // Any run of the characters +-0123456789.eE is read as a number, so "+5" becomes the
        // Double 5.0 here, while standard JSON does not allow a leading plus; an integer beyond
        // the long range makes Long.valueOf throw NumberFormatException instead of being read as a
        // Double.
        return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
    }

    private String string() {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (true) {
            if (pos >= text.length())
                throw error("unterminated string");
            char c = text.charAt(pos++);
            if (c == '"')
                return out.toString();
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = text.charAt(pos++);
            if (e == 'u') {
                out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                pos += 4;
            } else {
                int i = "nrtbf".indexOf(e);
                out.append(i >= 0 ? "\n\r\t\b\f".charAt(i) : e);
            }
        }
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    private boolean skipIf(char c) {
        skipSpace();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!skipIf(c))
            throw error("'" + c + "' expected");
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("data file: " + what + " at character " + pos);
    }
}
