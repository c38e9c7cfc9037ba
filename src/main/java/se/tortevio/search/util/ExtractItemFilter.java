package se.tortevio.search.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Extract numbers as they are without changing order.
 *
 */
public class ExtractItemFilter implements ItemIdFilter {

    /**
     * Stays null until setPattern is called, and modifyItemId needs it set.
     */
    private Pattern pattern;

    @Override
    public String modifyItemId(String itemId) {
        // matches() requires the whole id to fit, so the id length must equal the number of e, n
        // and digit characters in the pattern.
        Matcher m = pattern.matcher(itemId);
        if (m.matches()) {
            // All groups are joined in order. With pattern ene the regex (.).(.) yields both
            // extracted characters.
            StringBuilder extracted = new StringBuilder();
            for (int i = 1; i <= m.groupCount(); i++) {
                extracted.append(m.group(i));
            }
            return extracted.toString();
        }
        return itemId;
    }

    /**
     * regex is generated from pattern e - extract character, n - character is not needed, digit - must match literally. When e comes
     * first, then capture group is open. On either n or a digit close capture group. So final regex have capture groups for all
     * extracted characters as they appear in pattern.
     * 
     * example 1 : en = (.). example 2 : ene = (.).(.)
     *
     */
    @Override
    public void setPattern(String pattern) {
        StringBuilder regex = new StringBuilder();
        boolean matchGroup = false;

        // Characters other than e, n and digits add nothing to the regex.
        for (char c : pattern.toCharArray()) {
            if (c == 'e') {
                if (!matchGroup) {
                    regex.append('(');
                    matchGroup = true;
                }
                regex.append('.');
            } else if (c == 'n') {
                if (matchGroup) {
                    regex.append(')');
                    matchGroup = false;
                }
                regex.append('.');
            } else if (c >= '0' && c <= '9') {
                if (matchGroup) {
                    regex.append(')');
                    matchGroup = false;
                }
                regex.append(c);

            }
        }
        // A trailing e leaves a group open, so it is closed here. For example, ne builds .(. and
        // becomes .(.).
        if (StringUtils.countMatches(regex.toString(), "(") != StringUtils.countMatches(regex.toString(), ")")) {
            regex.append(')');
        }
        this.pattern = Pattern.compile(regex.toString());

    }

    @Override
    public void setReplaceWith(String replaceWith) {
        // not used with this implementation.
    }

}
