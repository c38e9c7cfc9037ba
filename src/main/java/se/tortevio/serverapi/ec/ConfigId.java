/*
 * Wraps an int id so that equality, hashing and ordering depend on that int alone, and toString
 * gives the bare number for use as a JSON map key.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Id of an object of the ESL configuration (model, view, field, type, product...). Ids from the
 * database are positive; zero and negative ids mark objects that are not stored yet. As a map key
 * in JSON it is written as its number (toString) and read back by ConfigIdKeyDeserializer. New
 * objects get their real id through setId when they are stored.
 */
public class ConfigId implements Serializable, Comparable<ConfigId>
{
	private static final long	serialVersionUID	= 1L;

	private int					id;

	/**
	 * Jackson builds a ConfigId from an object such as {"id":12} through this constructor.
	 */
	@JsonCreator
	public ConfigId(@JsonProperty("id") int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * equals and hashCode read this mutable id, so a ConfigId must not be changed while it is a
	 * key in a hash map or set.
	 */
	public void setId(int id)
	{
		this.id = id;
	}

	@Override
	public int compareTo(ConfigId other)
	{
		// Integer.compare avoids the overflow that subtraction would hit with large ids of
		// opposite sign.
		return Integer.compare(id, other.id);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ConfigId && ((ConfigId) o).id == id;
	}

	@Override
	public int hashCode()
	{
		return id;
	}

	@Override
	public String toString()
	{
		// The bare number, such as "12" or "-3", is what ConfigIdKeyDeserializer parses back.
		return String.valueOf(id);
	}
}
