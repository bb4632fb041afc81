/*
 * Runs one regular-expression search over a string when constructed and keeps the capture groups
 * as tokens, read by index or in order through tokenPos. The typed token readers convert the next
 * sequential token through Str or Datetime. The static helpers build a match for a single call and
 * return its first group converted. When the pattern is not found they return 0, an empty string
 * or null instead.
 */
package telnovo.util;

import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexMatch {
    private String[] tokens = new String[0];
    private int tokenPos = 0;
    private boolean found;

    /**
     * Null text or a null pattern leaves found false and tokens empty. The search uses find, so
     * the pattern may match any part of s.
     */
    public RegexMatch(String s, String r) {
        if (s == null || r == null) {
            return;
        }
        Pattern regexPattern = Pattern.compile(r);
        Matcher regexMatcher = regexPattern.matcher(s);
        found = regexMatcher.find();
        if (found) {
            // A pattern without '(' leaves tokens as the empty array, so a successful match still
            // yields no tokens.
            if (r.indexOf('(') != -1) {
                tokens = new String[regexMatcher.groupCount()];
                tokenPos = 0;
                for (int i = 0; i < tokens.length; i++) {
                    tokens[i] = regexMatcher.group(i + 1);
                }
            } else {
                return;
            }
        }
    }

    /**
     * String.matches demands that all of s match, unlike the constructor's find, and s must not be
     * null. Returns null when the full match fails.
     */
    public static RegexMatch match(String s, String r) {
        if (s.matches(r)) {
            return new RegexMatch(s, r);
        }
        return null;
    }

    /**
     * Reads by index without moving tokenPos, unlike getToken(int).
     */
    public String get(int i) {
        if (i >= tokens.length) {
            return null;
        }
        return tokens[i];
    }

    public boolean matched() {
        return found;
    }

    public String getToken() {
        if (tokens != null && tokens.length > tokenPos) {
            return getToken(tokenPos++);
        }
        return null;
    }

    public String getToken(int i) {
        if (tokens != null && tokens.length > i) {
            // Setting tokenPos to i + 1 makes the next getToken() return the group after i.
            tokenPos = i + 1;
            return tokens[i];
        }
        return null;
    }

    @Override
    public String toString() {
        return Arrays.toString(tokens);
    }

    public int getIntToken() {
        return Str.strToInt(getToken());
    }

    public long getLongToken() {
        return Str.strToLong(getToken());
    }

    public double getDoubleToken() {
        return Str.strToDouble(getToken());
    }

    public static int getInt(String s, String regexWithNumberGroup) {
        RegexMatch r = new RegexMatch(s, regexWithNumberGroup);
        if (r.matched()) {
            return r.getIntToken();
        }
        return 0;
    }

    public static Date getDate(String s, String regexWithDateGroup) {
        RegexMatch r = new RegexMatch(s, regexWithDateGroup);
        if (r.matched()) {
            return r.getDateToken_YYYY_MM_DD();
        }
        return null;
    }

    public static Date getDateDDMMYYYY(String s, String regexWithDateGroup) {
        RegexMatch r = new RegexMatch(s, regexWithDateGroup);
        if (r.matched()) {
            return r.getDateToken_DD_MM_YYYY();
        }
        return null;
    }

    public static long getLong(String s, String regexWithNumberGroup) {
        RegexMatch r = new RegexMatch(s, regexWithNumberGroup);
        if (r.matched()) {
            return r.getLongToken();
        }
        return 0;
    }

    /**
     * Returns "" when nothing is found, but null when the pattern matches and has no groups,
     * because tokens is then empty.
     */
    public static String getString(String s, String regexWithStringGroup) {
        RegexMatch r = new RegexMatch(s, regexWithStringGroup);
        if (r.matched()) {
            return r.getToken();
        }
        return "";
    }

    public static double getDouble(String s, String regexWithNumberGroup) {
        RegexMatch r = new RegexMatch(s, regexWithNumberGroup);
        if (r.matched()) {
            return r.getDoubleToken();
        }
        return 0;
    }

    /**
     * Reads the next sequential token, so on a match with two date groups a second call returns
     * the second date.
     */
    public Date getDateToken_YYYY_MM_DD() {
        return Datetime.toDate_YYYY_MM_DD(getToken());
    }

    public Date getDateToken_YYYY_MM_DD_HH_MM_SS() {
        return Datetime.toDate_YYYY_MM_DD_HH_MM_SS(getToken());
    }

    public Date getDateToken_DD_MM_YYYY() {
        return Datetime.toDate_DD_MM_YYYY(getToken());
    }
}
