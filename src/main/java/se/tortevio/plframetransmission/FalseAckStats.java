package se.tortevio.plframetransmission;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Manages false ack statistics.
 * It implements Cloneable so it can work as its own snapshot entity
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@NoArgsConstructor
@ToString
public class FalseAckStats implements Cloneable, IFalseAckStats {

	private int totalFrames = 0;
	private int falseAcks = 0;


	/* (non-Javadoc)
	 * @see se.tortevio.plframetransmission.IFalseAckStats#reset()
	 */
	@Override
	synchronized public void reset() {
		totalFrames = 0;
		falseAcks = 0;
	}

	/* (non-Javadoc)
	 * @see se.tortevio.plframetransmission.IFalseAckStats#incFrames()
	 */
	@Override
	synchronized public void incFrames() {
		totalFrames++;
	}

	/* (non-Javadoc)
	 * @see se.tortevio.plframetransmission.IFalseAckStats#incFalseAcks()
	 */
	@Override
	synchronized public void incFalseAcks() {
		falseAcks++;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.tortevio.plframetransmission.IFalseAckStats#getFalseAckLevel()
	 */
	@Override
	synchronized public int getFalseAckLevel() {
		// Whole-number percentage of counted frames that got a false ack, truncated by integer
		// division. For example, 3 false acks over 40 frames gives 7. With no frames counted it
		// returns 0 instead of dividing by zero.
		return totalFrames == 0 ? 0 : 100 * falseAcks / totalFrames;
	}

	/**
	 * Shallow clone is enough here.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// The copy holds only the two current counters, so later increments on this instance do
		// not show in it.
		return new FalseAckStats(totalFrames, falseAcks);
	}

    /* (non-Javadoc)
     * @see se.tortevio.plframetransmission.IFalseAckStats#getTotalFrames()
     */
    @Override
    public int getTotalFrames() {
        return totalFrames;
    }

    /* (non-Javadoc)
     * @see se.tortevio.plframetransmission.IFalseAckStats#getFalseAcks()
     */
    @Override
    public int getFalseAcks() {
        return falseAcks;
    }

}
