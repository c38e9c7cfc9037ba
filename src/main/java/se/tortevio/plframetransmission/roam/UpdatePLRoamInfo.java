/*
 * Carries one label's new roam level and sweep, keyed by its barcode, and as a background job
 * turns them into a single UPDATE of PLROAMINFO. The UPDATE sets ROAMLEVEL from the level's id and
 * ROAMSWEEP for the row whose PLBARCODE matches. Lombok @Data generates accessors, equals,
 * hashCode and toString from the three final fields.
 */
package se.tortevio.plframetransmission.roam;

import java.beans.ConstructorProperties;

import lombok.Data;
import se.tortevio.basesupport.concurrent.BackgroundJob;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Data
public class UpdatePLRoamInfo implements BackgroundJob {

    private final RoamLevel roamLevel;
    private final int roamSweep;
    private final ValidESLBarcode barcode;

    @ConstructorProperties({"roamLevel", "roamSweep", "barcode"})
    public UpdatePLRoamInfo(RoamLevel roamLevel, int roamSweep, ValidESLBarcode barcode) {
        this.roamLevel = roamLevel;
        this.roamSweep = roamSweep;
        this.barcode = barcode;
    }

    /**
     * Simple sql.
     *
     * @return the sql
     */
    @Override
    public String getSimpleSQL() {

        final StringBuilder sb = new StringBuilder();

        sb.append("UPDATE ");
        sb.append("PLROAMINFO");
        sb.append(" SET ROAMLEVEL = ");
        sb.append(this.roamLevel.getId());
        sb.append(", ROAMSWEEP = ");
        sb.append(this.roamSweep);
        // The barcode goes in as a quoted text literal, while the level id and sweep go in
        // unquoted as numbers.
        sb.append(" WHERE PLBARCODE = '");
        sb.append(this.barcode.getBarcode());
        sb.append('\'');

        return sb.toString();
    }

}
