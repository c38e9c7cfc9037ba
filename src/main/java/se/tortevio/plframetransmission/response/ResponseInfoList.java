/*
 * Ordered list of transmitter acknowledgements that tracks the strongest entry as entries are
 * added. It can be rebuilt from the concatenated text its own toString produces, skipping
 * malformed entries, and offers a strength total, indexed access and iteration.
 */
package se.tortevio.plframetransmission.response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResponseInfoList implements Iterable<ResponseInfo> {
    private static final Logger log = LogManager.getLogger(ResponseInfoList.class);
    /**
     * Returned directly by getTrxResponseList; entries added through that list bypass the
     * highest-strength tracking.
     */
    List<ResponseInfo> trxResponseList = new ArrayList<ResponseInfo>();
    /**
     * First entry with the highest strength, since ties do not replace it; null while the list is
     * empty.
     */
    ResponseInfo highestAckStrengthResponse;

    public ResponseInfoList() {
        // NOP
    }

    public ResponseInfoList(String trxResponsesString) {
        if ((trxResponsesString == null) || trxResponsesString.isEmpty()) {
            return;
        }

        // Removing each '[' and splitting on ']' turns "[a|1:2=3][b|4:1=5]" into "a|1:2=3" and
        // "b|4:1=5", with the trailing empty piece dropped.
        String[] responses = trxResponsesString.replaceAll("\\[", "").split("\\]");
        // remove starting '['
        String bsName = null;
        // Declared outside the loop, so a number that fails to parse keeps the previous entry's
        // value, or -1 for the first entry.
        int ackStrength = -1;
        int port = -1;
        int index = -1;
        for (String response : responses) {
            // Splitting on '|', ':' or '=' must give exactly four parts: name, port, index and
            // strength.
            String[] responseParts = response.split("[|:=]");
            if (responseParts.length != 4) {
                log.info("I43907 : Response list format error, this is probably due to the fact that the column size for the trx response was to small. It has now been adjusted to 255 chars but for labels with a last response in an earlier version this might happen. TRX response list read from DB:" //$NON-NLS-1$
                        + trxResponsesString);
                continue;
            }
            bsName = responseParts[0];
            try {
                port = Integer.parseInt(responseParts[1]);
                index = Integer.parseInt(responseParts[2]);
                ackStrength = Integer.parseInt(responseParts[3]);
            } catch (NumberFormatException ex) {
                log.error("E43909 : Illeagal response list number format:" + trxResponsesString); //$NON-NLS-1$
            }
            // Still added after a parse error, using the values described above.
            this.addResponse(new ResponseInfo(bsName, ackStrength, port, index));
        }
    }

    public void addResponse(ResponseInfo responseInfo) {
        trxResponseList.add(responseInfo);
        if (highestAckStrengthResponse == null) {
            highestAckStrengthResponse = responseInfo;
        } else if (responseInfo.getAckStrength() > highestAckStrengthResponse.getAckStrength()) {
            highestAckStrengthResponse = responseInfo;
        }
    }

    public int size() {
        return trxResponseList.size();
    }

    public ResponseInfo getHighestAckStrengthResponse() {
        return highestAckStrengthResponse;
    }

    public ResponseInfo get(int index) {
        return trxResponseList.get(index);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < size(); i++) {
            buffer.append(trxResponseList.get(i));
        }

        return buffer.toString();
    }

    public int getTotalAckStrength() {
        int totalAckStrength = 0;
        for (int i = 0; i < trxResponseList.size(); i++) {
            // Sum of all strengths, 0 for an empty list.
            totalAckStrength += trxResponseList.get(i).getAckStrength();
        }
        return totalAckStrength;
    }

    /**
     * @return the trxResponseList
     */
    public List<ResponseInfo> getTrxResponseList() {
        return this.trxResponseList;
    }

    @Override
    public Iterator<ResponseInfo> iterator() {
        return this.trxResponseList.iterator();
    }
}
