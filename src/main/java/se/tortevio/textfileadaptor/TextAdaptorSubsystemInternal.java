/*
 * Adds the subsystem's startup hooks: initialization and starting its threads.
 */
package se.tortevio.textfileadaptor;

public interface TextAdaptorSubsystemInternal extends TextAdaptorSubsystem {

	boolean startThreads();

	void initialize();
}
