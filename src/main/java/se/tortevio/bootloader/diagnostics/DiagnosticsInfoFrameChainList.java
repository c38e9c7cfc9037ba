/*
 * Collects serializable frame chain diagnostics in insertion order. Each instance is built either
 * with an id hash or with only an error text, and the other field stays at its default.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Class which holds a list of FrameChains.
 *
 */
@Data
public class DiagnosticsInfoFrameChainList implements Serializable {

    List<DiagnosticsInfoFrameChain> frameChains = new ArrayList<>();
    private int    idHashCode;
    private String nullPtrErrorInfo;

    public DiagnosticsInfoFrameChainList(int idHashCode){
        this.idHashCode = idHashCode;
    }

    public DiagnosticsInfoFrameChainList(String nullPtrErrorInfo){
        this.nullPtrErrorInfo   = nullPtrErrorInfo;
    }

    /**
     * Appends the chain as given, and the ArrayList accepts null and duplicate entries.
     */
    public void addFrameChain(DiagnosticsInfoFrameChain fc){
        frameChains.add(fc);
    }
}
