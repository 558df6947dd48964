package com.dalvinia.trainer.playback.fields;

import java.io.Serializable;

/**
 * Identifies a field facade among the children of its parent.
 */
public final class FieldFacadeRelativeUID implements Serializable
{
	private static final long serialVersionUID = 6310813922580962047L;

	/** The identity of a facade that is another view of its parent's whole field */
	public static final FieldFacadeRelativeUID NULL = new FieldFacadeRelativeUID("");

	//------------------------------------------------------------------------------------
	/**
	 * <p>
	 * CTOR - FieldFacadeRelativeUID
	 * </p>
	 * 
	 * @param id the identity of the child within its parent.
	 */
	public FieldFacadeRelativeUID(String id)
	{
		_id = id;
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof FieldFacadeRelativeUID) && _id.equals(((FieldFacadeRelativeUID)o)._id);
	}

	@Override
	public int hashCode()
	{
		return _id.hashCode();
	}

	@Override
	public String toString()
	{
		return _id;
	}

	private final String _id;
}
