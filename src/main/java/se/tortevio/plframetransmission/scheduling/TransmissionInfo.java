/*
 * Pairs one transmission conduit with the time this object was created, and reads the subcell and
 * a printable description through that conduit.
 */
package se.tortevio.plframetransmission.scheduling;

import java.util.Date;

import se.tortevio.plframetransmission.Subcell;

public final class TransmissionInfo {

    private final TransmissionConduit conduit;
    /**
     * Captured at construction, not when frames are later sent.
     */
    private final Date transmissionStart = new Date();

    TransmissionInfo(TransmissionConduit conduit) {
        super();
        this.conduit = conduit;
    }

    public Subcell getSubcell() {
        return conduit.getSubcell();
    }

    @Override
    public String toString() {
        return "Subcell : " + conduit.getSubcell().getSubcellId() + " Conduit : " + conduit.getProtocol() + " Protocolname: " + conduit.getProtocol();
    }

    public TransmissionConduit getConduit() {
        return conduit;
    }

    public Date getTransmissionStart() {
        return transmissionStart;
    }

}
