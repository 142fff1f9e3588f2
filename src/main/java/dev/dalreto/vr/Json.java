/*
 * Parses JSON by recursive descent over one string, with a single cursor, at, that every private
 * method moves forward. object(String) is the entry point. value reads one value of any kind and
 * calls itself for members and items, while string, separator, next and space each consume their
 * own piece. Every error is an IllegalArgumentException made by fail, which quotes the cursor's
 * position at the moment of failure.
 */
package dev.dalreto.vr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON text: objects become maps in the text's order, arrays lists, strings String, numbers
 * BigDecimal, true and false Boolean, null null. Only what the release answer and the mod lists
 * need.
 */
final class Json {
    private final String text;
    /**
     * The index of the next unread character. separator may move it one past the text before
     * setting it back.
     */
    private int at;

    private Json(String text) {
        this.text = text;
    }

    /** The object a JSON text holds; anything else, or text that is not JSON, throws. */
    static Map<String, Object> object(String json) {
        Json reader = new Json(json);
        Object value = reader.value();
        // Skips white space after the value, so trailing blanks and newlines are allowed.
        reader.space();
        // Trailing text after the value means the text is not one JSON value.
        if (reader.at < json.length()) {
            throw reader.fail("text after the end");
        }
        Map<String, Object> root = object(value);
        if (root == null) {
            throw new IllegalArgumentException("not a JSON object");
        }
        return root;
    }

    /** The value when it is an object, else null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /** The value when it is an array, else null. */
    @SuppressWarnings("unchecked")
    static List<Object> array(Object value) {
        return value instanceof List ? (List<Object>) value : null;
    }

    /** A string member as it is, a number member as its plain text, anything else the fallback. */
    static String string(Map<?, ?> object, String key, String fallback) {
        Object value = object.get(key);
        if (value instanceof String) {
            return (String) value;
        }
        // Trace: a member 2 gives '2', and 1E+3 gives '1000', since toPlainString writes no
        // exponent. true, null, objects, arrays and a missing key give the fallback.
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : fallback;
    }

    private Object value() {
        space();
        if (at >= text.length()) {
            throw fail("the text ends early");
        }
        // The first character picks the kind. An empty text, or one of only white space, has
        // already failed above with 'the text ends early'.
        char c = text.charAt(at);
        if (c == '{') {
            Map<String, Object> members = new LinkedHashMap<>();
            at++;
            if (next() == '}') {
                at++;
                return members;
            }
            do {
                space();
                // Also catches text that ends right after '{' or a comma, since next returns 0
                // there.
                if (at >= text.length() || text.charAt(at) != '"') {
                    throw fail("a name expected");
                }
                String key = string();
                if (next() != ':') {
                    throw fail("':' expected");
                }
                at++;
                // A repeated name keeps its last value.
                members.put(key, value());
            } while (separator('}'));
            return members;
        }
        if (c == '[') {
            List<Object> items = new ArrayList<>();
            at++;
            if (next() == ']') {
                at++;
                return items;
            }
            do {
                items.add(value());
            } while (separator(']'));
            return items;
        }
        if (c == '"') {
            return string();
        }
        // Matched by prefix only. Whatever follows, as in 'trueX', is rejected later by the
        // caller's separator check or the trailing-text check.
        if (text.startsWith("true", at)) {
            at += 4;
            return Boolean.TRUE;
        }
        if (text.startsWith("false", at)) {
            at += 5;
            return Boolean.FALSE;
        }
        if (text.startsWith("null", at)) {
            at += 4;
            return null;
        }
        int start = at;
        // Takes the longest run of number characters, and the pattern below then decides whether
        // that run is a valid number.
        while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
            at++;
        }
        String number = text.substring(start, at);
        // JSON numbers have no "+" sign, no leading zeros and digits on both sides of the point;
        // BigDecimal alone would take "+1", "01" and "1.".
        if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
            // The cursor goes back to the start so that the message gives the position of the
            // number.
            at = start;
            throw fail("not a JSON value");
        }
        return new BigDecimal(number);
    }

    /** After a member or an item: true on a comma, false on the closing bracket. */
    private boolean separator(char close) {
        char c = next();
        // The cursor moves past the character first, so on failure it is stepped back to point at
        // it. At the end of the text c is 0 and fails the same way.
        at++;
        if (c == ',') {
            return true;
        }
        if (c != close) {
            at--;
            throw fail("',' or '" + close + "' expected");
        }
        return false;
    }

    /** The next character that is not white space, without taking it; 0 at the end. */
    private char next() {
        space();
        return at < text.length() ? text.charAt(at) : 0;
    }

    private void space() {
        while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) {
            at++;
        }
    }

    private String string() {
        StringBuilder out = new StringBuilder();
        // Skips the opening quote, which the caller has already checked.
        at++;
        while (true) {
            if (at >= text.length()) {
                throw fail("a string does not end");
            }
            char c = text.charAt(at++);
            if (c == '"') {
                return out.toString();
            }
            // A raw tab or newline is refused as well; inside a string it must be escaped.
            if (c < 0x20) {
                throw fail("a control character in a string");
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char escape = at < text.length() ? text.charAt(at++) : 0;
            int simple = "\"\\/bfnrt".indexOf(escape);
            if (simple >= 0) {
                // The two strings are aligned: the escape letter at index k maps to the character
                // at index k, so 'n' gives a newline.
                out.append("\"\\/\b\f\n\r\t".charAt(simple));
            } else if (escape == 'u' && at + 4 <= text.length()
                    && text.substring(at, at + 4).matches("[0-9a-fA-F]{4}")) {
                out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                at += 4;
            } else {
                throw fail("a bad escape in a string");
            }
        }
    }

    private IllegalArgumentException fail(String why) {
        return new IllegalArgumentException(why + " at character " + at);
    }
}
