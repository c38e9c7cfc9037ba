package se.tortevio.infrastructure.basestation.ir;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.TransactionBaseImpl;
import se.tortevio.jpa.dao.infra.TransceiverTypeDAO;
import se.tortevio.jpa.entity.infra.TransceiverType;
import se.tortevio.jpa.exception.PricerNoResultException;

/**
 * Class keeping knowledge about the transceiver types, used to extract the articlenumber
 * and to fetch the right transceiver type for a given transceiver.
 * 
 */
@Repository("TransceiversType")
public class TransceiversType extends TransactionBaseImpl {
    
    /**
     * Log4j instance.
     */
    private static final Logger log = LogManager.getLogger(TransceiversType.class);
    
    public static final String UNKNOWN_TRX = "UNKNOWN";
    
    
    TransceiverTypeDAO trxTypeDao = new TransceiverTypeDAO();
    
   

    /**
     * Method returning the transceiver type attached to this transceiver hardwareId .
     * The hardwareid also includes the transceivertype, to extract it from the hardwareId
     * a filter is applied. If not succeeding to read the transceiver type an unknown
     * transceiver type is returned.
     * @param szTRXHWID transceiver hardware id
     * @return  TransceiverType
     */
    public TransceiverType getTrxType(String szTRXHWID) {
        
        try {
            // The finally block ends the transaction on every path: the DAO result, the fallback,
            // and any exception other than PricerNoResultException, which propagates.
            requireTransaction();
            
            String ArticleID = fetchArticleNumber(szTRXHWID);
            
            try {
              // A hardware id too short to hold an article number skips the lookup and falls
              // through to the unknown type.
              if (!ArticleID.isEmpty()) {
                  return trxTypeDao.find(ArticleID, true);
              }    
            } catch (PricerNoResultException e) {
                log.warn("W90114 : problem with fetching the transceiver type" + e.getMessage());
            }
            
            return new TransceiverType ("0000", UNKNOWN_TRX, "TRX50");
            
                        
        } finally {
            endTransaction();
        }
    }

    /**
     * Extracts the article number, the four characters before the last one of the trimmed hardware id.
     * @param szTRXHWID transceiver hardware id
     * @return the article number, or an empty string if the hardware id is too short
     */
    private String fetchArticleNumber(String szTRXHWID) {
        // Example: "HW00123456" after trim is 10 characters long, so substring(5, 9) gives "2345".
        // At least five characters are needed because the last one is skipped.
        String hardwareID = szTRXHWID.trim();
        if (hardwareID.length() > 4) {
              return hardwareID.substring(hardwareID.length()-5, hardwareID.length()-1);
        }
        return ""; // parse error
    }
}
