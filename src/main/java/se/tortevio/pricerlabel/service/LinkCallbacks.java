/*
 * Back-office lifecycle callbacks for one label that let a waiting thread learn the outcome of a
 * transmission. The post-checks stage records its result code and then releases the semaphore, and
 * every other stage only delegates to the parent.
 */
package se.tortevio.pricerlabel.service;

import java.util.concurrent.Semaphore;

import lombok.Data;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.backoffice.BackOfficePlLifeCycleCallbacks;
import se.tortevio.esl.server.ServerStatusServiceInternal;

@Data
public class LinkCallbacks extends BackOfficePlLifeCycleCallbacks
{
	private Semaphore semaphore;
	private ResultCode resultCode;

	/**
	 * Fetches the server status service from the application context and passes it, together with
	 * the label, to the parent; the first two parent arguments are null.
	 */
	public LinkCallbacks( ValidESLBarcode pEslBarcode, Semaphore pSemaphore )
	{
		super( null, null, pEslBarcode, PricerApplicationContextHolder.getBean( ServerStatusServiceInternal.class ) );
		
		this.semaphore = pSemaphore;
	}

	@Override
	protected void afterTransmissionCallback( AfterTransmissionResponse response )
	{
		super.afterTransmissionCallback( response );
	}

	@Override
	protected void transmissionStartedCallback( TransmissionStartedResponse response )
	{
		super.transmissionStartedCallback( response );
	}

	@Override
	protected void beforeTransmissionCallback( BeforeTransmissionResponse response )
	{
		super.beforeTransmissionCallback( response );
	}

	@Override
	protected void postChecksCallback( PostCheckResponse response )
	{
		super.postChecksCallback( response );
		// The result code is stored before the release, so a thread that acquires the semaphore
		// reads the value set at this stage.
		this.resultCode = response.getResultCode();
		this.semaphore.release();
	}

	@Override
	protected void postCheckPostCommitCallback( PostCheckPostCommitResponse response )
	{
		super.postCheckPostCommitCallback( response );
	}
}
