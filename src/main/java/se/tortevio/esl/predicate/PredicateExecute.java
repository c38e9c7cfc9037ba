/*
 * A lambda-friendly action whose execute may throw any checked exception.
 */
package se.tortevio.esl.predicate;

/**
 * The action run when a predicate holds.
 */
@FunctionalInterface
public interface PredicateExecute {

	void execute() throws Exception;
}
