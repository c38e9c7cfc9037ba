package se.tortevio.plframetransmission;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.diagnostics.DiagnosticsInfoFrameChain;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;

@Getter
@Setter
public class FrameChain implements Iterable<Frame> {
	
	private static final Logger log = LogManager.getLogger(FrameChain.class);
	
	/**
	 * The list given to the constructor is kept as is, not copied, so the caller and this chain
	 * see each other's changes.
	 */
	private final List<Frame> frames;
	/**
	 * The state of a FrameChain should only be updated from the transmission thread for that conduit.
	 */
	private FrameChainState state;
	
	public FrameChain(final List<Frame> frames) {
		this.frames = frames;
		// Every new chain starts in READY.
		this.state = FrameChainState.READY;
	}
	
	public FrameChain() {
		this(new ArrayList<Frame>());
	}
	
	@Override
	public PeekingIterator<Frame> iterator() {
		// Lets callers peek at the next frame without consuming it. Removal through this iterator
		// always throws.
		return new FrameChainIterator(frames.iterator());
	}
	
	public Frame getFirst() {
		if (frames == null || frames.isEmpty()) {
			throw new IllegalArgumentException("Internal error, framechain should not be empty.");
		}
		return frames.get(0);
	}

	/**
	 * Method adds a frame to the end of the chain.
	 * 
	 * @param frame
	 */
	public void addFrame(Frame frame) {
		frames.add(frame);
	}
	
	public void addFrame(int index, Frame frame) {
		frames.add(index, frame);
	}

	/**
	 * Links the provided plftRequest to each frame in the chain.
	 * 
	 * @param plftRequest
	 */
	public void setPlftRequest(PLFTRequest plftRequest) {
		frames.forEach(f -> f.setPlftRequest(plftRequest));
	}

	/**
	 * Check if the provided frame is the last one in the frame chain.
	 * 
	 * @param frame
	 * @return
	 */
	public boolean isLastFrame(final Frame frame) {
		// Compares frame ids, not references. The chain must not be empty, since get(-1) throws on
		// an empty list.
		return frames.get(frames.size()-1).getFrameId() == frame.getFrameId();
	}
	
	@Override
	public String toString() {
		return "FrameChain [state=" + state + "]";
	}

	public DiagnosticsInfoFrameChain generateDiagnosticsInfo() {
		try {
			// The identity hash tells chain instances apart in diagnostics, since equals and
			// hashCode are not overridden here.
			final DiagnosticsInfoFrameChain result = new DiagnosticsInfoFrameChain(System.identityHashCode(this), state);
			frames.forEach(f -> result.addFrame(f.generateDiagnosticsInfo()));
			return result;
		} catch (final RuntimeException ex) {
			// Any runtime failure while collecting frame info gives a diagnostics entry holding
			// the stack trace instead of propagating.
			return new DiagnosticsInfoFrameChain(ExceptionUtils.getFullStackTrace(ex));
		}
	}
	
	private class FrameChainIterator implements PeekingIterator<Frame> {
		private final PeekingIterator<Frame> iter;
		
		private FrameChainIterator(final Iterator<Frame> iter) {
			this.iter = Iterators.peekingIterator(iter);
		}
		
		@Override
		public boolean hasNext() {
			return iter.hasNext();
		}

		@Override
		public Frame peek() {
			return iter.peek();
		}

		@Override
		public Frame next() {
			return iter.next();
		}

		@Override
		public void remove() {
			//Not supported.
			throw new UnsupportedOperationException("remove");
		}
	}

}
