package se.tortevio.plframetransmission;

/**
 * Interface that specifies methods that PLF Subcells can use to inform the
 * server of state changes
 * 
 */
public interface SubcellStateListener {

    /**
     * Reports that the state of the subcells has changed
     * 
     * @param subcellService
     *            the subcell service whose subcells changed state
     */
    public void subcellStateChanged(SubcellServiceInternal subcellService);

}
