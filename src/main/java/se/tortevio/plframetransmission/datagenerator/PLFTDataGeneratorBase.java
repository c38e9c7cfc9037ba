/*
 * Abstract base for the data generators that holds the PLFTRequest each subclass reads when
 * execute runs. The constructor sets it and setPlftRequest can replace it, so a generator can be
 * pointed at another request before execute is called again.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.beans.ConstructorProperties;

import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * Base class for PLDataGeneratorTasks
 * 
 *
 */
public abstract class PLFTDataGeneratorBase implements PLFTDataGenerator {

	protected PLFTRequest plftRequest;
	public static final byte	DEFAULT_UNLINK_KEYCODE		= 96;
	
	@ConstructorProperties( { "plftRequest"} )
	public PLFTDataGeneratorBase(PLFTRequest plftRequest) {
		super();
		this.plftRequest = plftRequest;
	}
	
	/*
	 * (non-Javadoc)
	 * @see se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator#setPlftRequest(se.tortevio.plframetransmission.request.PLFTRequest)
	 */
	@Override
	public void setPlftRequest(PLFTRequest plftRequest) {
		this.plftRequest = plftRequest;
	}

}
