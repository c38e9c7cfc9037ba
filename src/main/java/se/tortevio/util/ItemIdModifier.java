/*
 * Normalizes item ids with rules read from UiConfigurationService on every call, so configuration
 * changes take effect at once. getModifiedItemId strips one whitespace character at each end, then
 * pads with zeros by length range, then applies pattern filters, then optionally strips leading
 * zeros.
 */
package se.tortevio.util;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.search.util.ExtractItemFilter;
import se.tortevio.search.util.ItemIdFilter;
import se.tortevio.search.util.WeightedItemFilter;
import se.tortevio.webserver.UiConfigurationService;

@Component
public class ItemIdModifier {

    /**
     * Filter keys of digits and n, w or W select a weighted filter; keys of digits, e and n select
     * an extract filter. A key such as "00nn" matches both and is treated as weighted because that
     * test runs first.
     */
    private static final Pattern weightPattern = Pattern.compile("^[0-9nwW]+$");
    private static final Pattern extractPattern = Pattern.compile("^[0-9en]+$");
    private static final Pattern padWithZerosPattern = Pattern.compile("^[0-9]+-[0-9]+$");
    private static final Pattern pureNumberPattern = Pattern.compile("^[0-9]+$");

    private final UiConfigurationService uiConfigurationService;

    @Autowired
    public ItemIdModifier(UiConfigurationService uiConfigurationService) {
        this.uiConfigurationService = uiConfigurationService;
    }

    /**
     * Returns an item Id for the provided pattern
     *
     * @param itemId
     * @return shortenend item id
     */
    String getFilteredItemId(String itemId) {
        Map<String, String> itemIdFilters = getItemIdFilters();
        // Filters run in map iteration order, each on the previous filter's output; keys matching
        // neither pattern are skipped.
        for (Map.Entry<String, String> e : itemIdFilters.entrySet()) {
            ItemIdFilter itemIdFilter = null;
            if (weightPattern.matcher(e.getKey()).matches()) {
                itemIdFilter = new WeightedItemFilter();
            } else if (extractPattern.matcher(e.getKey()).matches()) {
                itemIdFilter = new ExtractItemFilter();
            }

            if (itemIdFilter != null) {
                itemIdFilter.setPattern(e.getKey());
                itemIdFilter.setReplaceWith(e.getValue());
                itemId = itemIdFilter.modifyItemId(itemId);
            }
        }

        return itemId;

    }

    /**
     * Complete with zeros
     *
     * @param itemId
     * @return
     */
    String completeWithZeros(String itemId) {

        Map<String, String> padWithLeadingZerosRules = getPadWithLeadingZerosRules();
        for (Map.Entry<String, String> e : padWithLeadingZerosRules.entrySet()) {


            // check for invalid pattern
            if (!padWithZerosPattern.matcher(e.getKey()).matches() ||
                    !pureNumberPattern.matcher(e.getValue()).matches()) {
                //ignore invalid entries
                continue;
            }

            // check for invalid range
            Integer min = Integer.parseInt(e.getKey().split("-")[0]);
            Integer max = Integer.parseInt(e.getKey().split("-")[1]);
            Integer newMin = Integer.parseInt(e.getValue());
            // Example: rule "8-12" → "13" pads a 10-character id to 13. Rule "8-12" → "12" (max
            // not below new length) or "12-8" (min above max) returns the id unchanged at once,
            // skipping any later rules.
            if ((min > max) || (max >= newMin)) {
                // an invalid range stops any further padding
                return itemId;
            }

            // Only the first rule whose range holds the id's length pads it; the loop then stops.
            if (itemId.length() >= min
                    && itemId.length() <= max
                    && itemId.length() < newMin) {
                itemId = StringUtils.leftPad(itemId, newMin, "0");
                break;
            }

        }

        return itemId;

    }

    /**
     * Truncates leading zeros
     *
     * @param input
     * @return the truncated value
     */
    public static String truncateLeadingZeros(String input) {
        int index = 0;
        if (input == null) {
            return input;
        }
        // Example: "0042" becomes "42" and "000" becomes ""; null is returned as is.
        while (index < input.length() && input.charAt(index) == '0') {
            index++;
        }
        return input.substring(index);
    }

    /**
     * Clean up and Modify the itemId
     *
     * @param itemId Input item id
     * @return modified item id
     */
    public String getModifiedItemId(String itemId) {
        // Each pattern removes only a single whitespace character, so "  12" becomes " 12".
        itemId = itemId.replaceAll("^\\s", "").replaceAll("\\s$", "");
        // Padding comes before filtering so filters see the padded length; truncation runs last
        // and can remove zeros that padding added.
        itemId = completeWithZeros(itemId);
        itemId = getFilteredItemId(itemId);
        if (isTruncateLeadingZeros()) {
            itemId = truncateLeadingZeros(itemId);
        }
        return itemId;
    }

    private Map<String, String> getItemIdFilters() {
        return uiConfigurationService.getItemIdFilters();
    }

    private Map<String, String> getPadWithLeadingZerosRules() {
        return uiConfigurationService.getPadWithLeadingZerosRules();
    }

    private boolean isTruncateLeadingZeros() {
        return uiConfigurationService.isTruncateLeadingZeros();
    }


}
