/*
 * Transmission lifecycle callbacks whose only action is to release the given semaphore at the
 * before-transmission stage, so a thread blocked on it resumes at that point. All other stages do
 * nothing.
 */
package se.tortevio.pricerlabel.service;

import java.util.concurrent.Semaphore;

import lombok.AllArgsConstructor;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;

@AllArgsConstructor
public class IrKeyCallbacks extends PLLifeCycleCallbacks
{
	private Semaphore semaphore;

	@Override
	protected void afterTransmissionCallback( AfterTransmissionResponse response )
	{
	}

	@Override
	protected void transmissionStartedCallback( TransmissionStartedResponse response )
	{
	}

	@Override
	protected void beforeTransmissionCallback( BeforeTransmissionResponse response )
	{
		semaphore.release();
	}

	@Override
	protected void postChecksCallback( PostCheckResponse response )
	{
	}

	@Override
	protected void postCheckPostCommitCallback( PostCheckPostCommitResponse response )
	{
	}
}
