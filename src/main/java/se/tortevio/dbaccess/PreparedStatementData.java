/*
 * Immutable record of one bound parameter, fixed at construction. Nothing here checks the position
 * or type code, or rejects a null value.
 */
package se.tortevio.dbaccess;

/**
 * One parameter set on a PricerPreparedStatement: its position, the type code chosen by the
 * setter (see HandlePreparedStatementExceptions.addParameterValues) and the value.
 */
public class PreparedStatementData {

	private final int position;
	private final int type;
	private final Object value;

	public PreparedStatementData(int position, int type, Object value) {
		this.position = position;
		this.type = type;
		this.value = value;
	}

	public int getPosition() {
		return position;
	}

	public int getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
}
