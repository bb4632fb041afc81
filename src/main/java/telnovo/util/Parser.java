/*
 * Walks a text line by line with a cursor, moving forward to lines that match regular expressions
 * and exposing each match's capture groups as tokens. The find methods and currentLineMatches
 * share the cursor l and the tokens array. A successful match fills tokens, and getToken, getInt,
 * getDouble and getDate then read them by index or in order through tokenPos. A search that fails
 * puts the cursor back where it started, so callers can try another pattern from the same place.
 */
package telnovo.util;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telnovo.web.ToInterfaceException;

public class Parser {
    private String[] linhas;
    private String[] tokens;
    private int l = 0;
    private int tokenPos;
    private String regex;

    /**
     * Splitting on \n alone leaves the \r of CRLF text at the end of each line.
     */
    public Parser(String conteudo) {
        this(conteudo.split("\n"));
    }

    public Parser(String[] lines) {
        this.linhas = lines;
    }

    /**
     * Procura forward a partir da linha corrente algum dos padroes em regex
     * 
     * @param regex
     * @return true/false se encontrou/nao encontrou
     */
    public boolean findLine(String... regex) {
        // Old tokens are dropped first, so a failed search leaves none; on success
        // currentLineMatches refills them. On each line the patterns are tried in argument order,
        // and the first one that hits wins.
        tokens = null;
        tokenPos = 0;

        final int lAnterior = l;
        while (l < linhas.length) {
            for (int j = 0; j < regex.length; j++) {
                if (currentLineMatches(regex[j])) {
                    this.regex = regex[j];
                    return true;
                }
            }
            l++;
        }

        // No line matched, so the cursor goes back to where the search began.
        l = lAnterior;
        return false;
    }

    /**
     * Advances past blank or whitespace-only lines and returns how many were skipped. For example,
     * lines "", " ", "x" from index 0 give 2 with the cursor on "x". A result of -1 means only
     * blank lines remained, and the cursor is restored.
     */
    public int skipEmptyLines() {
        tokens = null;
        tokenPos = 0;

        final int lAnterior = l;
        int result = 0;
        while (l < linhas.length) {
            if (!currentLine().trim().isEmpty()) {
                return result;
            }
            l++;
            result++;
        }

        l = lAnterior;
        return -1;
    }

    /**
     * Vai pra linha com regexToFind, ANTES de regexStop.
     * 
     * @param regexToFind
     * @param regexStop
     * @return true/false se encontrou/nao encontrou
     */
    public boolean findLineBefore(String regexToFind, String regexStop) {
        tokens = null;
        tokenPos = 0;

        final int lAnterior = l;

        while (l < linhas.length) {
            // The target is checked before the stop pattern, so a line matching both counts as
            // found.
            if (currentLineMatches(regexToFind)) {
                return true;
            }
            if (currentLineMatches(regexStop)) {
                break;
            }
            l++;
        }

        l = lAnterior;
        return false;
    }

    /**
     * Yields 0 when there is no token at index i.
     */
    public int getInt(int i) {
        final String s = getToken(i);
        if (s == null) {
            return 0;
        }
        return Str.strToInt(s);
    }

    public double getDouble(int i) {
        final String s = getToken(i);
        if (s == null) {
            return 0;
        }
        return Str.strToDouble(s);
    }

    public String getToken(int i) {
        if (tokens != null && tokens.length > i) {
            // Moving tokenPos past i lets the no-argument getToken continue after it. With tokens
            // a, b, c, getToken(1) gives b and then getToken() gives c.
            tokenPos = i + 1;
            return tokens[i];
        }
        return null;
    }

    public Date getDate(int i, String format) {
        final String s = getToken(i);
        try {
            return Datetime.strToDateTime(s, format);
        } catch (Exception e) {
            return null;
        }
    }

    public String currentLine() {
        if (l < linhas.length) {
            return linhas[l];
        }
        return null;
    }

    public void findLineOrException(String regex, String msg) {
        if (!findLine(regex)) {
            throw new ToInterfaceException(msg);
        }
    }

    public boolean back() {
        if (l > 0) {
            l--;
            return true;
        }
        return false;
    }

    public boolean nl() {
        // May advance to one past the last line, where currentLine returns null and toString
        // reports EOF.
        if (l < linhas.length) {
            l++;
            return true;
        }
        return false;
    }

    public boolean currentLineMatches(String regex) {
        String linha = currentLine();
        if (linha == null) {
            return false;
        }

        Pattern regexPattern = Pattern.compile(regex);
        Matcher regexMatcher = regexPattern.matcher(linha);
        boolean found = regexMatcher.find();

        if (!found) {
            // tenta minusculas
            regexMatcher = regexPattern.matcher(linha.toLowerCase());
            found = regexMatcher.find();
        }
        if (found) {
            // Groups are captured only when the pattern text contains '('. Groups that took no
            // part in the match are stored as null.
            if (regex.indexOf('(') != -1) {
                tokens = new String[regexMatcher.groupCount()];
                tokenPos = 0;
                for (int i = 0; i < tokens.length; i++) {
                    tokens[i] = regexMatcher.group(i + 1);
                }
            } else {
                tokens = null;
                tokenPos = 0;
            }
            return true;
        }
        return false;
    }

    public void volta1linha() {
        l--;
    }

    public void gotoLinha(int i) {
        l = i;
    }

    /**
     * Peeks at the following line without moving the cursor.
     */
    public String nextLine() {
        if (l + 1 < linhas.length) {
            return linhas[l + 1];
        }
        return null;
    }

    @Override
    public String toString() {
        if (l < linhas.length) {
            // Shows the cursor, line count and text, e.g. "3/10: text".
            return l + "/" + linhas.length + ": " + linhas[l];
        } else {
            return "EOF";
        }
    }

    public String getToken() {
        if (tokens != null && tokens.length > tokenPos) {
            return getToken(tokenPos++);
        }
        return null;
    }

    public int currentLineIndex() {
        return l;
    }

}
