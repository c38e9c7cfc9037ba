package se.tortevio.esl.backoffice.pfi;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;

/**
 * Result codes written to PFI result files, each holding a three-character code. Several
 * ResultCode values collapse onto one constant, so a code cannot be mapped back to a single
 * ResultCode.
 */
public enum PfiErrorCode {
    /**
     * The execution was successful
     */
    SUCCESS("E00"),
    /**
     * No ESL is linked to the ItemID in the data record.
     */
    NO_LINKED_ESL("E01"),
    /**
     * The master program has reported an error in the transmission.
     */
    TRANSMISSION_FAILED("E04"),
    /**
     * The data record does not comply with the signature rule.
     */
    SIGNATURE_MISMATCH("E08"),
    /**
     * The message file has reported an empty data file. Execution is not possible.
     */
    EMPTY_DATAFILE("E19"),
    /**
     * The PFI message has been interrupted by a ITUpload process.
     */
    PFI_INTERRUPTED("E21"),
    /**
     * The server has failed to open the data file.
     */
    UNABLE_TO_OPEN_DATA_FILE("E25"),
    /**
     * The data file name is default data file name.
     */
    RESULT_FILE_AT_DEFAULT_LOCATION("E27"),
    /**
     * The supplied message file is unidentified by the server.
     */
    UNKNOWN_PFI_MESSAGE("E29"),
    /**
     * The data record appears to have a syntax error.
     */
    SYNTAX_ERROR("E36"),
    /**
     * The data record appears to have a semantic error.
     */
    SEMANTIC_ERROR("E37"),
    /**
     * The master program was unable to target all ESL using ItemID and no other information.
     */
    TARGETLINK_FAILED("E39"),
    /**
     * Identified system parameter, however not registered please add them using the SC system parameter.
     */
    UNKNOWN_SYSTEMPARAMETER("E41"),
    /**
     * The data record contains an ItemID that was not found in the server database.
     */
    UNKNOWN_ITEM("E50"),
    /**
     * The data record resulted in a new item.
     */
    SUCCESS_NEW_ITEM("E51"),
    /**
     * The data record contains an ESL Label ID that was not found in the server database.
     */
    UNKNOWN_ESL("E52"),
    /**
     * The data record contains an ESL model that was not found in the server database.
     */
    UNKNOWN_MODEL("E54"),
    /**
     * The data record contains an ESL Overlay ID that was not found in the server database.
     */
    UNKNOWN_OVERLAY("E56"),
    /**
     * The data record contains an ESL which is already linked.
     */
    ESL_ALREADY_LINKED("E60"),
    /**
     * The data record contains an error code E62, a sign of subcell change to Default by the server.
     */
    SUBCELL_CHANGED_TO_DEFAULT("E62"),
    /**
     * The data record contains an error code E63, a sign of No availability of subcell / non-supporting ESL.
     */
    NO_SUBCELLS("E63"),
    /**
     * The data record contains an error code E64, a sign of wrong date format.
     */
    INCORRECT_DATE_FORMAT("E64"),
    /**
     * The data record contains an error code E65, a sign of Missing license / Undefined license.
     */
    LICENSE_ERROR("E65"),
    /**
     * The data record contains an error code E66, the Original data record received is truncated so it cannot be linked.
     * Processing the Original data record.
     */
    TRUNCATED("E66"),
    /**
     * The data record contains an error code E67, SIC has been timed out by server for update or deletion.
     */
    SIC_TIMED_UPDATE_ERROR("E67"),
    /**
     * The data record contains an error code E68, SIC to be added already exists.
     */
    SIC_ALREADY_EXISTS("E68"),
    /**
     * The data record contains an error code E69, The SIC is already present in the server as ItemNo.
     */
    SIC_EXISTS_AS_ITEMID("E69"),
    /**
     * The data record contains an error code E70, The subcell is impossible to locate or not available.
     */
    INVALID_LINK_ORDER("E70"),
    /**
     * The ESL has no free link order and none was provided in the data record.
     */
    NO_LINK_ORDER_AVAILABLE("E71"),
    /**
     * The data record contains a Link order for which ESL is already linked. Data record is applicable for deletion during
     * unlinking.
     */
    LINK_ORDER_ALREADY_LINKED("E72"),
    /**
     * This product does not support Multilink ESL, targeted Link order.
     */
    LINK_ORDER_ON_NON_MULTI_ITEM_MODEL("E74"),
    /**
     * Unlinking / Linking not allowed while ItemNo is active and Position specified in the data record.
     */
    ITEMID_UNLINK_LINK_ORDER_SPECIFED("E75"),
    /**
     * Important data or information contained in the data record like model description, number of news, bonus news or sic
     * length does not match the server record. Processing the Original data record again.
     */
    MODEL_CHANGE_NOT_ALLOWED("E76"),
    /**
     * A data record contains a PLID which has already been used in previously processed command.
     */
    DUPLICATED_PLID("E77"),
    /**
     * A data record contains a reference to a LINK, but not found in database.
     */
    LINK_DOES_NOT_EXIST("E78"),
    /**
     * A data record contains a reference to an invalid ESL barcode, but not found in database.
     */
    INVALID_ESL_BARCODE("E79"),
    /**
     * The message contains data records that requires Flash ESL(s) but no Flashstation is available.
     */
    FLASH_NOT_SUPPORTED("E80"),
    /**
     * An operation requiring a license has been requested but no license is available.
     */
    NOT_LICENSED("E81"),
    /**
     * Returned by resolve for ResultCode.ERROR_PROPERTY_FORMAT.
     */
    PROPERTY_FORMAT("E82"),
    /**
     * The execution failed with unknown reasons.
     */
    UNKNOWN_ERROR("EEE");

    private static final Logger log = LogManager.getLogger(PfiErrorCode.class);
    /**
     * Always three characters. Error rows fill the item column with 19 spaces and append this
     * code, so result rows keep their column layout only while every code keeps the same length.
     */
    private String errorCode;

    PfiErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Maps a server ResultCode to the code written in the result file. This method never returns
     * null. A null input is logged and gives UNKNOWN_ERROR ("EEE"). Any ResultCode not listed
     * below also falls to the default and reports "EEE", so a new ResultCode must be added here to
     * get its own code. Codes such as TRANSMISSION_FAILED, EMPTY_DATAFILE or PFI_INTERRUPTED are
     * never produced here.
     */
    public static PfiErrorCode resolve(ResultCode rc) {
        if (rc == null) {
            log.error("L52693 : Result code unavailable.");
            return UNKNOWN_ERROR;
        }
        switch (rc) {
            case SUCCESS:
                return SUCCESS;
            // A relink to a new item and a request dropped due to roaming both report plain E00,
            // the same as SUCCESS. The result file cannot tell these three cases apart.
            case SUCCESS_LABEL_RELINKED_TO_NEW_ITEM:
                return SUCCESS;
            case SUCCESS_REQUEST_DROPPED_DUE_TO_ROAMING:
                return SUCCESS;
            case SUCCESS_NEW_ITEM:
                return SUCCESS_NEW_ITEM;
            // This is a success on the server side but is still reported as E62, not E00.
            case SUCCESS_SUBCELL_SWITCHED_TO_DEFAULT:
                return SUBCELL_CHANGED_TO_DEFAULT;
            case ERROR_DUPLICATE_PLID:
                return DUPLICATED_PLID;
            case ERROR_ILLEGAL_LINK_POSITION_SPECIFIED_FOR_NON_MULTI_ITEM:
                return LINK_ORDER_ON_NON_MULTI_ITEM_MODEL;
            case ERROR_INVALID_LINK_POSITION_PROVIDED:
                return INVALID_LINK_ORDER;
            case ERROR_INVALID_DATE_FORMAT:
                return INCORRECT_DATE_FORMAT;
            case ERROR_INVALID_MODEL:
                return UNKNOWN_MODEL;
            // An invalid PL product is reported as the generic E37, the same code as
            // ERROR_SEMANTIC_ERROR.
            case ERROR_INVALID_PL_PRODUCT:
                return SEMANTIC_ERROR;
            case ERROR_ITEMID_UNLINK_LINK_POSITION_SPECIFIED:
                return ITEMID_UNLINK_LINK_ORDER_SPECIFED;
            // Both this case and ERROR_NO_SUCH_ITEM report E50.
            case ERROR_ITEM_DOES_NOT_EXIST:
                return UNKNOWN_ITEM;
            case ERROR_LABEL_ALREADY_LINKED:
                return ESL_ALREADY_LINKED;
            case ERROR_MODEL_CHANGE_NOT_ALLOWED:
                return MODEL_CHANGE_NOT_ALLOWED;
            case ERROR_MULTI_ITEM_LINK_ESL_FULL_NO_LINK_POSITION_PROVIDED:
                return NO_LINK_ORDER_AVAILABLE;
            case ERROR_MULTI_ITEM_POSITION_ALREADY_LINKED:
                return LINK_ORDER_ALREADY_LINKED;
            case ERROR_NO_LABELS_LINKED:
                return NO_LINKED_ESL;
            // ERROR_NO_LINK reports E52 (unknown ESL). E78 comes only from
            // ERROR_LINK_DOES_NOT_EXIST.
            case ERROR_NO_LINK:
                return UNKNOWN_ESL;
            case ERROR_NO_SUBCELLS:
                return NO_SUBCELLS;
            case ERROR_NO_SUCH_ITEM:
                return UNKNOWN_ITEM;
            case ERROR_SYNTAX_ERROR:
                return SYNTAX_ERROR;
            case ERROR_SIC_ALREADY_EXISTS:
                return SIC_ALREADY_EXISTS;
            case ERROR_SIC_EXITS_AS_ITEMID:
                return SIC_EXISTS_AS_ITEMID;
            case ERROR_SIC_TIMED_UPDATE_ERROR:
                return SIC_TIMED_UPDATE_ERROR;
            case ERROR_SEMANTIC_ERROR:
                return SEMANTIC_ERROR;
            case ERROR_SIGNATURE_MISMATCH:
                return SIGNATURE_MISMATCH;
            case ERROR_LINK_DOES_NOT_EXIST:
                return LINK_DOES_NOT_EXIST;
            case ERROR_TRUNCATED:
                return TRUNCATED;
            case ERROR_INVALID_BARCODE:
                return INVALID_ESL_BARCODE;
            case ERROR_FLASH_NOT_SUPPORTED:
                return FLASH_NOT_SUPPORTED;
            case ERROR_NOT_LICENSED:
                return NOT_LICENSED;
            case ERROR_PROPERTY_FORMAT:
                return PROPERTY_FORMAT;
            default:
                // The enum name is logged so that unmapped values can be found and added above.
                log.error("L52697 : Unknown result code: " + rc.name());
                return UNKNOWN_ERROR;
        }
    }

    public String getErrorCode() {
        return errorCode;
    }

}
