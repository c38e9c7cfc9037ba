/*
 * Fixed catalogue of ESL protocol variants, each pairing a modulation type, a family and revision
 * number, a ProtocolType, a mask byte and an optional fallback entry. Entries are found either by
 * exact constant name or by an ESLProtocolId built from family and revision, and both lookups
 * throw IllegalArgumentException when nothing matches. The protocol code is taken from the
 * ProtocolType, so it is not stored per entry.
 */
package se.tortevio.esl.protocol;

import se.tortevio.basesupport.pojo.infrastructure.ModulationType;
import se.tortevio.basesupport.pojo.transmission.ESLProtocolId;
import se.tortevio.esl.type.ProtocolType;

public enum ProtocolSpecification {
    PP4C_Default(ModulationType.PP4, 3, 1, ProtocolType.SEGMENT, Byte.parseByte("0", 16), null),
    PP4C_Default_Warp(ModulationType.PP4, 9, 1, ProtocolType.WARP, Byte.parseByte("0", 16), null),
    PP4C_FREEZER(ModulationType.PP4, 3, 2, ProtocolType.SEGMENT, Byte.parseByte("0", 16), null),
    PP4C_DMPL(ModulationType.PP4, 3, 4, ProtocolType.DM, Byte.parseByte("0", 16), null),
    PP4C_IRKEY(ModulationType.PP4, 1, 1, ProtocolType.IR_KEY, Byte.parseByte("0", 16), null),
    MCMI_DM(ModulationType.MCMI, 4, 1, ProtocolType.MCMI, Byte.parseByte("0", 16), null),

    /**
     * The PP16 entries share one mask byte and the PP4 and MCMI entries another; a fallback must
     * name a constant declared above it, because an enum constant cannot refer to one not yet
     * initialised.
     */
    PP16A_Default(ModulationType.PP16, 5, 1, ProtocolType.SEGMENT, Byte.parseByte("40", 16), PP4C_Default),
    PP16A_DMPL(ModulationType.PP16, 5, 2, ProtocolType.DM, Byte.parseByte("40", 16), PP4C_DMPL),
    PP16A_DMPL_Warp(ModulationType.PP16, 8, 1, ProtocolType.WARP, Byte.parseByte("40", 16), null);


    /**
     * Delegates to the ProtocolType, so entries with the same type always report the same code.
     */
    public byte getProtocolCode() {
        return protocolType.getProtocolCode();
    }

    /**
     * Exact, case-sensitive match on the constant name; a null name matches nothing and ends in
     * the exception.
     */
    public static ProtocolSpecification resolve(String name) {
        for (ProtocolSpecification ps : ProtocolSpecification.values())
            if (ps.name().equals(name))
                return ps;

        throw new IllegalArgumentException("No such protocol: " + name);
    }

    /**
     * Compares by family and revision only, so with duplicate pairs the first declared entry would
     * win; e.g. family 5, revision 1 returns PP16A_Default. A null id throws NullPointerException
     * at equals.
     */
    public static ProtocolSpecification resolve(ESLProtocolId id) {
        for (ProtocolSpecification ps : ProtocolSpecification.values())
            if (id.equals(new ESLProtocolId(ps.getFamily(), ps.getRevision())))
                return ps;

        throw new IllegalArgumentException("No such protocol: " + id);
    }

    /**
     * Checks identity against these two constants rather than reading protocolType; at present
     * they are the only entries whose type is WARP.
     */
    public boolean isWarp() {
        return this == PP16A_DMPL_Warp || this == PP4C_Default_Warp;
    }

    private final ModulationType type;
    private final int family;
    private final int revision;
    private final ProtocolType protocolType;
    private final byte protocolMask;
    /**
     * Entry returned by getFallback; only PP16A_Default and PP16A_DMPL set one, every other entry
     * has null.
     */
    private final ProtocolSpecification fallback;


    private ProtocolSpecification(ModulationType type, int family, int revision, ProtocolType protocolType, byte protocolMask, ProtocolSpecification fallback) {
        this.type = type;
        this.family = family;
        this.revision = revision;
        this.protocolType = protocolType;
        this.protocolMask = protocolMask;
        this.fallback = fallback;
    }

    public ModulationType getType() {
        return type;
    }

    public int getFamily() {
        return family;
    }

    public int getRevision() {
        return revision;
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public byte getProtocolMask() {
        return protocolMask;
    }

    public ProtocolSpecification getFallback() {
        return fallback;
    }
}
