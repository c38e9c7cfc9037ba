/*
 * Maps one field expression to an item property name, with flags for numeric and dot/comma
 * handling and a SIC separator. Equality and hashing use only the item property, so two entries
 * with different expressions but the same property count as duplicates. The ambiguity check in
 * ConfigurationValidator relies on this when it builds a HashSet.
 */
package se.tortevio.textfileadaptor;

/**
 * Entry in the field property table. Represents the mapping between a field
 * expression and a Item property
 *
 */
public class FieldProperty {

	private String fieldExpression;

	private String itemProperty;

	private boolean isNumeric;

	private boolean ignoreDotComma;

	private String sicSeparator;

	public String getFieldExpression() {
		return fieldExpression;
	}

	public void setFieldExpression(String fieldExpression) {
		this.fieldExpression = fieldExpression;
	}

	public boolean isNumeric() {
		return isNumeric;
	}

	public void setNumeric(boolean isNumeric) {
		this.isNumeric = isNumeric;
	}

	public String getItemProperty() {
		return itemProperty;
	}

	public void setItemProperty(String itemProperty) {
		this.itemProperty = itemProperty;
	}

	@Override
	public int hashCode() {
		// itemProperty must be non-null here, in equals and in isSicProperty.
		return itemProperty.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (false == obj instanceof FieldProperty) {
			return false;
		}
		FieldProperty another = (FieldProperty) obj;
		return itemProperty.equals(another.itemProperty);
	}

	@Override
	public String toString() {
		return itemProperty + " : " + fieldExpression;
	}

	public boolean isIgnoreDotComma() {
		return ignoreDotComma;
	}

	public void setIgnoreDotComma(boolean ignoreDotComma) {
		this.ignoreDotComma = ignoreDotComma;
	}

	public String getSicSeparator() {
		return sicSeparator;
	}

	public void setSicSeparator(String sicSeparator) {
		this.sicSeparator = sicSeparator;
	}

	/**
	 * Entries named "SIC_#" are excluded from the validator's count against the field expression
	 * map, so several of them do not count as ambiguous.
	 */
	public boolean isSicProperty() {
		return itemProperty.equals("SIC_#");
	}

}
