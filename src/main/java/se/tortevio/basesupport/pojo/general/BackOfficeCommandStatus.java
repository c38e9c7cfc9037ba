/*
 * Carries the status of one back office command to clients as a Serializable Lombok bean. It holds
 * the names of its data, message and result files, where the command came from, and how many
 * records it had and how many of them failed. It also holds the items and ESLs it touched, counts
 * keyed by ESL state and by result code, its start, end and transmission end times, and the size
 * of its data file.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.esl.backoffice.BackOfficeCommandSource;

/**
 * Status of one back office command: its files, counts, states and times.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BackOfficeCommandStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String dataFileName;
    private String messageFileName;
    private String resultFileName;
    private BackOfficeCommandSource source;
    private long records;
    private long recordsFailed;
    private long itemsAffected;
    private long eslsAffected;
    private Map<ESLState, Long> stateCounts;
    private Map<ResultCode, Long> statusCounts;
    private Date start;
    private Date end;
    private Date transmissionEnd;
    private long dataFileSize;
}
