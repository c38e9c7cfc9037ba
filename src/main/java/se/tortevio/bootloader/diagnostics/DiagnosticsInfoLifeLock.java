package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.Data;

/**
 * Class which holds the information which can be used to establish the reason
 * for a current situation in the BaseStation.<br/>
 * Contains the lock count of a "lifeLock" thread.
 *
 */
@Data
public class DiagnosticsInfoLifeLock implements Serializable {

    private String  thread;
    private long    lockCount;
    private String  nullPtrErrorInfo;


    public DiagnosticsInfoLifeLock(long lockCount, String thread) {
        this.lockCount  = lockCount;
        this.thread     = thread;
    }

    /**
     * Error record: thread stays null and lockCount stays 0, so check nullPtrErrorInfo before
     * reading a zero count as real.
     */
    public DiagnosticsInfoLifeLock(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo   = nullPtrErrorInfo;
    }
}
