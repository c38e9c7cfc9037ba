/*
 * Collects, for one label, the generated text and overridden properties of each field keyed by
 * register, plus the set of flashing fields and the timing and display flags of the model. A
 * generator fills it through addFieldData and addFlashField or addFlashFields. Readers then ask
 * for the registers, the flash mode, the timings converted to label units, and a check string that
 * compares two generations. The register map is a TreeMap, so getRegisters and getValueCheckString
 * always walk registers from lowest to highest.
 */
package se.tortevio.eslconfig.configpojo;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.Getter;
import lombok.Setter;
import se.tortevio.serverapi.enums.ESLOrientation;

/**
 * What the field generator made of a view for one label: the text (and overridden properties) of
 * each field per register, the flashing fields and the timing of the model.
 */
@Getter
@Setter
public class ESLFieldData {

    /** Times are sent to segment labels in units of 100 ms, at most 255. */
    private static final int IR_TIME_UNIT = 100;

    /**
     * The text of a field and the field properties its conversions override.
     */
    @Getter
    public static class EslFieldPresentationInfo {

        private final String text;
        private final Map<String, Object> overriddenFieldProperties;

        public EslFieldPresentationInfo(String text, Map<String, Object> overriddenFieldProperties) {
            this.text = text;
            this.overriddenFieldProperties = overriddenFieldProperties;
        }
    }

    /**
     * Keyed by register; adding the same register twice replaces the earlier map rather than
     * merging it.
     */
    private final Map<Integer, Map<ESLField, EslFieldPresentationInfo>> fieldData = new TreeMap<>();
    /**
     * The LinkedHashSet keeps first-added order and drops duplicate fields; whether it is empty
     * decides both the flash mode and whether hardFlashOffScrollTime applies.
     */
    private final Set<ESLField> flashFields = new LinkedHashSet<>();
    private int scrollTimeInMs;
    private int flashOnTimeInMs;
    private int flashOffTimeInMs;
    /** When set, replaces the scroll time of a label that does not flash. */
    private Integer hardFlashOffScrollTime;
    private ESLOrientation eslOrientation;
    private boolean inverted;
    private boolean flashLed;
    private boolean forceLedOffTransmission;

    public void addFieldData(int register, Map<ESLField, EslFieldPresentationInfo> data) {
        fieldData.put(register, data);
    }

    /**
     * Returns null for a register that was never added.
     */
    public Map<ESLField, EslFieldPresentationInfo> getFieldData(int register) {
        return fieldData.get(register);
    }

    public Set<Integer> getRegisters() {
        return Collections.unmodifiableSet(fieldData.keySet());
    }

    public void addFlashField(ESLField field) {
        flashFields.add(field);
    }

    public void addFlashFields(Collection<ESLField> fields) {
        flashFields.addAll(fields);
    }

    public Collection<ESLField> getFlashFields() {
        return Collections.unmodifiableSet(flashFields);
    }

    public void setHardFlashOffScrollTime(int hardFlashOffScrollTime) {
        this.hardFlashOffScrollTime = hardFlashOffScrollTime;
    }

    /**
     * Off when nothing flashes, any field while the LED flashes, otherwise the flash fields.
     */
    public FlashModes getFlashMode() {
        // LED flashing wins over field flashing: with flashLed true the mode is FLASH_ANY even
        // when flashFields is empty.
        if (flashLed) {
            return FlashModes.FLASH_ANY;
        }
        return flashFields.isEmpty() ? FlashModes.FLASH_OFF : FlashModes.FLASH_FIELDS;
    }

    private static int toIr(int ms) {
        // Integer division truncates, then the result is clamped to 0..255: 250 ms gives 2, 30000
        // ms gives 255, and a negative time gives 0.
        return Math.max(0, Math.min(255, ms / IR_TIME_UNIT));
    }

    public int getFlashOnTime4Ir() {
        return toIr(flashOnTimeInMs);
    }

    public int getFlashOffTime4Ir() {
        return toIr(flashOffTimeInMs);
    }

    public byte getScrollTime4Ir() {
        // The hard scroll time is used only when no field flashes; e.g. hardFlashOffScrollTime
        // 1500 with no flash fields gives 15, while a label with any flash field keeps
        // scrollTimeInMs.
        int ms = (hardFlashOffScrollTime != null && flashFields.isEmpty()) ? hardFlashOffScrollTime : scrollTimeInMs;
        // Results above 127 turn negative as a signed byte but keep their low eight bits.
        return (byte) toIr(ms);
    }

    /**
     * All field texts per register in order, so two generations give the same string exactly when
     * they show the same.
     */
    public String getValueCheckString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Map<ESLField, EslFieldPresentationInfo>> reg : fieldData.entrySet()) {
            for (Map.Entry<ESLField, EslFieldPresentationInfo> field : reg.getValue().entrySet()) {
                String text = field.getValue().getText();
                // Fields with null or empty text add nothing, so a register whose fields are all
                // empty does not appear in the string at all.
                if (text != null && !text.isEmpty()) {
                    // For register 2, field id 5 and text "9.90" this appends "2:5=9.90;". Field
                    // order within a register follows the iteration order of the map given to
                    // addFieldData.
                    sb.append(reg.getKey()).append(':').append(field.getKey().getId()).append('=').append(text).append(';');
                }
            }
        }
        return sb.toString();
    }
}
