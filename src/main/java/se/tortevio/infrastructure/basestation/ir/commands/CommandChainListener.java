/*
 * Callback interface with a single method; an implementer reacts in chainDone once a chain has
 * finished all its commands.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

/**
 * Told by a {@link BSCommandChain} when its last command is done.
 */
public interface CommandChainListener {

	void chainDone();
}
