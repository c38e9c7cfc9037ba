/*
 * Four states, from STATE_NEW at 0 through STATE_PRINT_FAILURE at 3.
 */
package se.tortevio.serverapi.enums;

/**
 * State of a sticker print request or batch. Stored by ordinal, so the order must not change.
 */
public enum PrintState {
	STATE_NEW,
	STATE_CHANGED,
	STATE_PRINTED,
	STATE_PRINT_FAILURE
}
