/*
 * The complete definition of an item property, built directly or by Jackson through the annotated
 * constructor. Both nested enums map to stored integers by ordinal, so the order of their
 * constants is part of the stored format. Only size and type can change after construction, and
 * getCopyWithId is the way to get the same definition under a different id.
 */
package se.tortevio.basesupport.pojo.prc;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;

/**
 * The definition of an item property, one row of properties_prp: database id, property number,
 * name, source, visibility, size, type, readable name, description and history length.
 */
public class ItemPropertyId extends ItemPropertyName {

	private static final long serialVersionUID = 1L;

	/**
	 * Where the value of a property is kept. The value is stored in properties_prp.sourceType.
	 */
	public enum ItemPropertySourceType {
		NONE, ITEM, LABEL, LINK, SIC;

		/**
		 * The value is the ordinal: NONE 0, ITEM 1, LABEL 2, LINK 3, SIC 4. Reordering or
		 * inserting constants changes what numbers already stored mean.
		 */
		public int getValue() {
			return ordinal();
		}

		public static ItemPropertySourceType getFromValue(int value) {
			// A value outside 0 to 4 throws ArrayIndexOutOfBoundsException.
			return values()[value];
		}
	}

	/**
	 * The kind of value a property holds. The value is stored in properties_prp.type.
	 */
	public enum ItemPropertyType {
		STRING, PRICE, DATETIME, POSITION;

		public int getValue() {
			// By ordinal: STRING 0, PRICE 1, DATETIME 2, POSITION 3, with the same rule on order.
			return ordinal();
		}

		public static ItemPropertyType getFromValue(int value) {
			// A value outside 0 to 3 throws ArrayIndexOutOfBoundsException.
			return values()[value];
		}
	}

	private int id;
	private int number;
	private ItemPropertySourceType sourceType;
	/**
	 * Kept as an int flag; ItemProperty treats any non-zero value as visible.
	 */
	private int visible;
	private int size;
	private ItemPropertyType type;
	private String readableName;
	private String description;
	private int historyLength;

	public ItemPropertyId(int number, String name, ItemPropertySourceType sourceType, int visible, int size,
			ItemPropertyType type, String readableName, String description, int historyLength) {
		// Sets the database id to 0 and passes every other argument through unchanged.
		this(0, number, name, sourceType, visible, size, type, readableName, description, historyLength);
	}

	/**
	 * Jackson matches each JSON field to a parameter by its property name; with default settings
	 * an absent int becomes 0 and an absent object null.
	 */
	@JsonCreator
	public ItemPropertyId(@JsonProperty("id") int id, @JsonProperty("number") int number, @JsonProperty("name") String name,
			@JsonProperty("sourceType") ItemPropertySourceType sourceType, @JsonProperty("visible") int visible, @JsonProperty("size") int size,
			@JsonProperty("type") ItemPropertyType type, @JsonProperty("readableName") String readableName,
			@JsonProperty("description") String description, @JsonProperty("historyLength") int historyLength) {
		// The name is held and returned by ItemPropertyName.
		super(name);
		this.id = id;
		this.number = number;
		this.sourceType = sourceType;
		this.visible = visible;
		this.size = size;
		this.type = type;
		this.readableName = readableName;
		this.description = description;
		this.historyLength = historyLength;
	}

	/**
	 * The same definition under another database id.
	 */
	public ItemPropertyId getCopyWithId(int newId) {
		// Takes the current size and type, which the setters may have changed since construction.
		return new ItemPropertyId(newId, number, getName(), sourceType, visible, size, type, readableName, description, historyLength);
	}

	public int getId() {
		return id;
	}

	public int getNumber() {
		return number;
	}

	public ItemPropertySourceType getSourceType() {
		return sourceType;
	}

	public int getVisible() {
		return visible;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public ItemPropertyType getType() {
		return type;
	}

	public void setType(ItemPropertyType type) {
		this.type = type;
	}

	/**
	 * Kept out of the JSON because it is derived from type and no constructor parameter takes it.
	 */
	@JsonIgnore
	public boolean isDateTime() {
		return type == ItemPropertyType.DATETIME;
	}

	public String getReadableName() {
		return readableName;
	}

	public String getDescription() {
		return description;
	}

	public int getHistoryLength() {
		return historyLength;
	}
}
