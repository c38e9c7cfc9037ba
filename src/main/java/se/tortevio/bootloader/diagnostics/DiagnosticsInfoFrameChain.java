package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import se.tortevio.plframetransmission.FrameChainState;

/**
 * Class which holds the information which can be used to establish the reason
 * for a current situation in the BaseStation.<br/>
 */
@Data
public class DiagnosticsInfoFrameChain implements Serializable {

    private int idHashCode;
    private FrameChainState state;
    /**
     * Starts empty, so a chain built by either constructor can take frames at once.
     */
    private List<DiagnosticsInfoFrame>  frames   = new ArrayList<>();
    private String nullPtrErrorInfo;

    public DiagnosticsInfoFrameChain(int idHashCode, FrameChainState state) {
        this.idHashCode = idHashCode;
        this.state      = state;
    }

    public DiagnosticsInfoFrameChain(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

    /**
     * Appends in call order; duplicates are kept.
     */
    public void addFrame(DiagnosticsInfoFrame frame) {
        frames.add(frame);
    }
}
