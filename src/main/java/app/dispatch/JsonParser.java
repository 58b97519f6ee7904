/*
 * Parses JSON text into Java values by recursive descent over one string, moving the shared cursor
 * pos forward as each token is consumed. Objects become a LinkedHashMap in key order, arrays an
 * ArrayList, strings a String, true and false a Boolean, null a Java null and numbers a Long,
 * while fractions and exponents are rejected. readValue picks a branch from the first
 * non-whitespace character and calls readString, expectLiteral and itself for nested values. Every
 * helper reads or moves the same pos, so after a failure pos marks where parsing stopped. The
 * dialect only selects the error prefix and some message wording; both switch branches accept the
 * same input.
 */
package app.dispatch;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Strict integer-only JSON parser; dialect 0 reports ASK errors, any other dialect SEED errors. */
public final class JsonParser {
    /**
     * Zero selects the ASK error format; every other value, including the 1 set by the position
     * constructor, selects the SEED format.
     */
    public final int dialect;
    /**
     * The whole input; it is only indexed, never changed.
     */
    public final String text;
    /**
     * Index of the next unread character; helpers advance it in place and nothing resets it after
     * an error.
     */
    public int pos;

    /**
     * Starts reading at index 0, since pos keeps its default value.
     */
    public JsonParser(String text, int dialect) {
        this.dialect = dialect;
        this.text = text;
    }

    /**
     * Starts at an index chosen by the caller and always uses dialect 1, so its errors carry the
     * SEED prefix.
     */
    public JsonParser(int pos, String text) {
        this.dialect = 1;
        this.pos = pos;
        this.text = text;
    }

    /**
     * Both branches give the same answer; pos equals text.length() once the last character is
     * consumed, and that counts as the end.
     */
    public boolean atEnd() {
        switch (dialect) {
            case 0: return pos >= text.length();
            default: return pos >= text.length();
        }
    }

    /**
     * Builds the exception without throwing it, so callers write throw error(...); the position is
     * pos at the moment of the call, so a bad literal starting at index 7 in dialect 0 gives
     * "ASK_JSON_INVALID at char 7: invalid literal".
     */
    public IOException error(String message) {
        StringBuilder builder;
        switch (this.dialect) {
            case 0:
                builder = new StringBuilder("ASK_JSON_INVALID at char ");
                builder.append(this.pos);
                builder.append(": ");
                builder.append(message);
                return new IOException(builder.toString());
            default:
                builder = new StringBuilder("SEED_JSON_INVALID at byte ");
                builder.append(this.pos);
                builder.append(": ");
                builder.append(message);
                return new IOException(builder.toString());
        }
    }

    /**
     * Matches the whole word at pos and skips it, leaving pos on the literal's first character on
     * a mismatch; only the word itself is checked, so "trueish" consumes "true" and leaves pos on
     * the 'i'.
     */
    public void expectLiteral(String value) throws IOException {
        switch (this.dialect) {
            case 0:
                if (this.text.startsWith(value, this.pos)) {
                    this.pos += value.length();
                    return;
                }
                throw error("invalid literal");
            default:
                if (this.text.startsWith(value, this.pos)) {
                    this.pos += value.length();
                    return;
                }
                throw error("invalid literal");
        }
    }

    /**
     * Consumes exactly one required character; the dialects differ only in the message, "expected
     * :" versus "expected ':'".
     */
    public void expectChar(char c) throws IOException {
        switch (this.dialect) {
            case 0:
                if (consumeChar(c)) {
                    return;
                }
                StringBuilder expected = new StringBuilder("expected ");
                expected.append(c);
                throw error(expected.toString());
            default:
                if (consumeChar(c)) {
                    return;
                }
                StringBuilder expectedQuoted = new StringBuilder("expected '");
                expectedQuoted.append(c);
                expectedQuoted.append("'");
                throw error(expectedQuoted.toString());
        }
    }

    /**
     * Expects pos on the opening quote and returns the decoded content, leaving pos just past the
     * closing quote; running out of text before that quote throws "unterminated string".
     */
    public String readString() throws IOException {
        switch (dialect) {
            case 0:
                expectChar('"');
                StringBuilder out = new StringBuilder();
                while (!atEnd()) {
                    char ch = text.charAt(pos++);
                    if (ch == '"') {
                        return out.toString();
                    }
                    if (ch == '\\') {
                        // A backslash as the last character of the text has nothing left to
                        // escape.
                        if (atEnd()) {
                            throw error("unterminated escape");
                        }
                        ch = text.charAt(pos++);
                        switch (ch) {
                            case '"':
                            case '/':
                            case '\\':
                                out.append(ch);
                                break;
                            case 'b':
                                out.append('\b');
                                break;
                            case 'f':
                                out.append('\f');
                                break;
                            case 'n':
                                out.append('\n');
                                break;
                            case 'r':
                                out.append('\r');
                                break;
                            case 't':
                                out.append('\t');
                                break;
                            case 'u':
                                if (pos + 4 > text.length()) {
                                    throw error("truncated unicode escape");
                                }
                                int code = 0;
                                // Builds one UTF-16 code unit from four hex digits, for example
                                // "00e9" gives 14*16 + 9 = 233, appended as a single char; a
                                // surrogate pair arrives as two escapes and is appended as two
                                // chars.
                                for (int i = 0; i < 4; i++) {
                                    int digit = Character.digit(text.charAt(pos++), 16);
                                    if (digit < 0) {
                                        throw error("invalid unicode escape");
                                    }
                                    code = code * 16 + digit;
                                }
                                out.append((char) code);
                                break;
                            default:
                                throw error("invalid escape");
                        }
                    } else if (ch < ' ') {
                        throw error("control character");
                    } else {
                        out.append(ch);
                    }
                }
                throw error("unterminated string");

            // Decodes exactly as dialect 0; only the messages for a bad escape and a control
            // character differ.
            default:
                expectChar('"');
                StringBuilder result = new StringBuilder();
                while (!atEnd()) {
                    char ch = text.charAt(pos++);
                    if (ch == '"') {
                        return result.toString();
                    }
                    if (ch == '\\') {
                        if (atEnd()) {
                            throw error("unterminated string escape");
                        }
                        ch = text.charAt(pos++);
                        switch (ch) {
                            case '/':
                            case '"':
                            case '\\':
                                result.append(ch);
                                break;
                            case 'b':
                                result.append('\b');
                                break;
                            case 'f':
                                result.append('\f');
                                break;
                            case 'n':
                                result.append('\n');
                                break;
                            case 'r':
                                result.append('\r');
                                break;
                            case 't':
                                result.append('\t');
                                break;
                            case 'u':
                                if (pos + 4 > text.length()) {
                                    throw error("truncated unicode escape");
                                }
                                int code = 0;
                                for (int i = 0; i < 4; i++) {
                                    int digit = Character.digit(text.charAt(pos++), 16);
                                    if (digit < 0) {
                                        throw error("invalid unicode escape");
                                    }
                                    code = code * 16 + digit;
                                }
                                result.append((char) code);
                                break;
                            default:
                                throw error("invalid string escape");
                        }
                    } else if (ch < ' ') {
                        throw error("control byte in string");
                    } else {
                        result.append(ch);
                    }
                }
                throw error("unterminated string");
        }
    }
    
    /**
     * Advances only on a match and returns false at the end of the text, so loops use it as the
     * non-throwing test for a closing bracket, a zero or a sign.
     */
    public boolean consumeChar(char c) {
        switch(dialect) {
            case 0:
                if (atEnd() || text.charAt(pos) != c) {
                    return false;
                }
                pos += 1;
                return true;
            default:
                if (atEnd() || text.charAt(pos) != c) {
                    return false;
                }
                pos += 1;
                return true;
        }
    }
    
    /**
     * Parses one value after optional whitespace and leaves pos right after it, without skipping
     * trailing whitespace or checking for extra text. depth counts enclosing containers, and the
     * limit check runs before any token is examined, so any value reached at depth 25 or more
     * throws "nesting limit", even a scalar.
     */
    public Serializable readValue(int depth) throws IOException {
        switch (dialect) {
            case 0: {
                int child;
                String key;
                if (depth > 24) {
                    throw error("nesting limit");
                }
                skipWhitespace();
                if (atEnd()) {
                    throw error("unexpected end");
                }
                if (text.charAt(pos) == '{') {
                    child = depth + 1;
                    pos += 1;
                    // LinkedHashMap keeps keys in the order they appear in the text.
                    LinkedHashMap<String, Serializable> out = new LinkedHashMap();
                    skipWhitespace();
                    // Handles "{}" first so the loop below can demand a key on every pass.
                    if (!consumeChar('}')) {
                        while (true) {
                            skipWhitespace();
                            // After a comma a key is mandatory, so a trailing comma as in {"a":1,}
                            // fails here on the '}'.
                            if (atEnd() || text.charAt(pos) != '"') {
                                throw error("object key is not a string");
                            }
                            key = readString();
                            // A repeated key is an error rather than an overwrite; a key mapped to
                            // null still counts as present because containsKey is tested, not get.
                            if (out.containsKey(key)) {
                                throw error("duplicate key " + key);
                            }
                            skipWhitespace();
                            expectChar(':');
                            // Children are parsed at depth + 1, so each level of nesting moves one
                            // step closer to the limit.
                            out.put(key, readValue(child));
                            skipWhitespace();
                            if (consumeChar('}')) {
                                return out;
                            }
                            expectChar(',');
                        }
                    } else {
                        return out;
                    }
                } else {
                    int start;
                    if (text.charAt(pos) == '[') {
                        child = depth + 1;
                        pos += 1;
                        ArrayList<Serializable> list = new ArrayList();
                        skipWhitespace();
                        if (consumeChar(']')) {
                            return list;
                        }
                        while (true) {
                            // A trailing comma as in [1,] reaches readValue on ']' and ends in
                            // "unexpected token".
                            list.add(readValue(child));
                            skipWhitespace();
                            if (consumeChar(']')) {
                                return list;
                            }
                            expectChar(',');
                        }
                    }
                    else if (text.charAt(pos) == '"') {
                        return readString();
                    }
                    else if (text.charAt(pos) == 't') {
                        // A first letter of t, f or n commits to that literal; any other spelling
                        // fails inside expectLiteral.
                        expectLiteral("true");
                        return Boolean.TRUE;
                    }
                    else if (text.charAt(pos) == 'f') {
                        expectLiteral("false");
                        return Boolean.FALSE;
                    }
                    else if (text.charAt(pos) == 'n') {
                        expectLiteral("null");
                        // JSON null becomes a Java null, so inside a map get alone cannot tell it
                        // apart from a missing key.
                        return null;
                    }
                    else if (text.charAt(pos) == '-' || (text.charAt(pos) >= '0' && text.charAt(pos) <= '9')) {
                        // start marks the sign or first digit, so the substring below includes the
                        // minus.
                        start = pos;
                        // Grammar is an optional minus, then either a single 0 or a digit 1 to 9
                        // followed by more digits; when the minus is consumed and text remains,
                        // pos sits on the next character for the branches below, and for input
                        // starting with a digit nothing moves here.
                        if (consumeChar('-') && atEnd()) {
                            throw error("truncated integer");
                        } else if (consumeChar('0')) {
                            if (!atEnd() && Character.isDigit(text.charAt(pos))) {
                                throw error("leading zero");
                            }
                        } else if (atEnd() || text.charAt(pos) < '1' || text.charAt(pos) > '9') {
                            throw error("invalid integer");
                        } else {
                            while (!atEnd() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
                                pos += 1;
                            }
                        }
                        // A fraction or exponent is refused; any other following character, as in
                        // "12x", ends the number at 12 and is left at pos for the caller.
                        if (!atEnd()) {
                            if (text.charAt(pos) == '.' || text.charAt(pos) == 'e' || text.charAt(pos) == 'E') {
                                throw error("non-integer number");
                            }
                        }
                        // The scanned text is only an optional sign and digits, so Long.valueOf
                        // fails only on overflow, for example 9223372036854775808, one past
                        // Long.MAX_VALUE.
                        try {
                            return Long.valueOf(text.substring(start, pos));
                        } catch (NumberFormatException e) {
                            throw error("integer range");
                        }
                    }
                    else {
                        // Anything else, including a leading '+' or '.', or a closing bracket
                        // where a value is due, is rejected.
                        throw error("unexpected token");
                    }
                }
            }

            default:
                // Repeats the dialect 0 grammar with longer error messages.
                if (depth > 24) {
                    throw error("JSON nesting limit exceeded");
                }
                skipWhitespace();
                if (atEnd()) {
                    throw error("unexpected end of JSON");
                }
                if (text.charAt(pos) == '{') {
                    int child = depth + 1;
                    pos += 1;
                    LinkedHashMap<String, Serializable> out = new LinkedHashMap();
                    skipWhitespace();
                    if (!consumeChar('}')) {
                        while (true) {
                            skipWhitespace();
                            if (atEnd() || text.charAt(pos) != '"') {
                                throw error("object key must be a string");
                            }
                            String key = readString();
                            if (out.containsKey(key)) {
                                throw error("duplicate object key: " + key);
                            }
                            skipWhitespace();
                            expectChar(':');
                            out.put(key, readValue(child));
                            skipWhitespace();
                            if (consumeChar('}')) {
                                return out;
                            }
                            expectChar(',');
                        }
                    } else {
                        return out;
                    }
                }  else if (text.charAt(pos) == '[') {
                    int child = depth + 1;
                    pos += 1;
                    ArrayList<Serializable> list = new ArrayList();
                    skipWhitespace();
                    if (consumeChar(']')) {
                        return list;
                    }
                    while (true) {
                        list.add(this.readValue(child));
                        skipWhitespace();
                        if (consumeChar(']')) {
                            return list;
                        }
                        expectChar(',');
                    }
                }
                else if (text.charAt(pos) == '"') {
                    return readString();
                }
                else if (text.charAt(pos) == 't') {
                    expectLiteral("true");
                    return Boolean.TRUE;
                } else if (text.charAt(pos) == 'f') {
                    expectLiteral("false");
                    return Boolean.FALSE;
                } else if (text.charAt(pos) == 'n') {
                    expectLiteral("null");
                    return null;
                }
                else if ((text.charAt(pos) != '-' && (text.charAt(pos) < '0' || text.charAt(pos) > '9'))) {
                    throw error("unexpected JSON token");
                }
                else {
                    int start = pos;
                    if (consumeChar('-') && atEnd()) {
                        throw error("truncated integer");
                    } else if (consumeChar('0')) {
                        if (!atEnd() && Character.isDigit(text.charAt(pos))) {
                            throw error("integer leading zero");
                        }
                    } else if (atEnd() || text.charAt(pos) < '1' || text.charAt(pos) > '9') {
                        throw error("invalid integer");
                    } else {
                        while (!atEnd() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
                            pos += 1;
                        }
                    }
                    // At the end of the text there is nothing to check for a fraction, so it
                    // converts directly; the result matches the path below.
                    if (atEnd()) {
                        try {
                            return Long.valueOf(text.substring(start, pos));
                        } catch (NumberFormatException e) {
                            throw error("integer out of range");
                        }
                    }
                    if (text.charAt(pos) == '.' || text.charAt(pos) == 'e' || text.charAt(pos) == 'E') {
                        throw error("non-integer number forbidden");
                    }
                    try {
                        return Long.valueOf(text.substring(start, pos));
                    } catch (NumberFormatException e) {
                        throw error("integer out of range");
                    }
                }
        }
    }
    
    /**
     * Skips only space, tab, carriage return and line feed; any other character, including other
     * Unicode spaces, stops it.
     */
    public void skipWhitespace() {
        switch (dialect) {
            case 0:
                while (!atEnd()) {
                    char c = text.charAt(pos);
                    if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                        return;
                    }
                    pos++;
                }
                break;
            default:
                while (!atEnd()) {
                    char c = text.charAt(pos);
                    if (c != ' ' && c != '\n' && c != '\r' && c != '\t') {
                        return;
                    }
                    pos++;
                }
                break;
        }
    }
}
