/*
 * Lists the optional capabilities a driver type can have, used as keys in
 * EslDriverType.getFeatures and hasFeature. getByName converts text to a constant only on an
 * exact, case-sensitive match. An unknown name is logged at info level and yields null, while a
 * null name still throws NullPointerException from valueOf.
 */
package se.tortevio.esl.type;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum EslFeature {

    BROADCAST,
    IR,
    SEGMENT,
    D1,
    DM,
    D2,
    IR_KEY,
    PRELOAD,
    SLOW_FLASH_AND_SCROLL,
    ACCESS_CODE,
    POSTER,
    MCMI,
    DMPL,
    DM_ESL_PLUS,
    SEPARATE_KEYCODE_FRAMES,
    PAGE_SWITCHING,
    NO_UNLINK_ARBITRATION,
    SHORT_FRAMES,
    REQUIRES_COMPRESSION,
    ALIGNED_TO_8BIT,
    SBP_PACKETINFO,
    IMAGE_SIZE_IN_FRAMES,
    LONG_BROADCAST_TEMPPAGE,
    FLASHING_LED,
    THREE_COLOR,
    WARP,
    DUAL_ACCESS_CODE,
    BUSY_BLINK,
    WAKEUP_WITH_FLASH;

    private static final Logger log = LogManager.getLogger(EslFeature.class);

    public static EslFeature getByName(String name) {
        EslFeature feature = null;
        try {
            feature = valueOf(name);
        } catch (IllegalArgumentException e) {
            log.info("L52715 : ESL feature {} does not exist.", name);
        }
        return feature;
    }
}
