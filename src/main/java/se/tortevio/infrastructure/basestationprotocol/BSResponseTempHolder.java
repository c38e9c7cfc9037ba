/*
 * Provides one process-wide holder for a single blocking queue of frames, so every caller of
 * getSingleton gets the same queue.
 */
package se.tortevio.infrastructure.basestationprotocol;

import se.tortevio.commons.concurrent.PricerBlockingQueue;
import se.tortevio.infrastructure.basestation.ir.Frame;

public class BSResponseTempHolder
{
    protected 	volatile static 	BSResponseTempHolder theSingleton			= null;
    private 			PricerBlockingQueue<Frame>	frameResponseQueue			= null;		
    
    
    protected BSResponseTempHolder() 
    { 		
       frameResponseQueue = new PricerBlockingQueue<Frame>("FrameResponseQueueTemp");
    }
    
    public static BSResponseTempHolder getSingleton()
    {
    	// Double-checked locking on the volatile field lets concurrent first calls build only one
    	// instance.
    	if (theSingleton == null) 
    	{
    	   synchronized(BSResponseTempHolder.class) 
    	   {
    	     if(theSingleton == null) 
    	     {
    	    	 theSingleton = new BSResponseTempHolder();
    	     }
    	   }
    	}
    	return theSingleton;
    }
    
    public PricerBlockingQueue<Frame> getFrameResponseQueue() {
		return frameResponseQueue;
	}
}
