package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A field facade over bytes of the request. A field parsed out of another
 * lies at an offset in it; setting its source replaces that region in the
 * source of the enclosing field, up to the part of the request it belongs to.
 */
public class BaseBinaryFieldFacade extends BaseFieldFacade
{
	//------------------------------------------------------------------------------------
	/**
	 * <p>
	 * CTOR - BaseBinaryFieldFacade
	 * </p>
	 * 
	 * @param parent the facade of the enclosing field.
	 * @param relative_uid the identity of this facade among its parent's children.
	 * @param name the name shown for the field, or null.
	 * @param field the bytes; a {@link ParsedBinaryFieldData} gives their offset in the enclosing field.
	 */
	public BaseBinaryFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name,
			BinaryValueFieldData field)
	{
		super(parent, relative_uid, name);
		if (field == null) throw new NullPointerException("field");
		_field = field;
	}

	@Override
	public BinaryValueFieldData getField()
	{
		return _field;
	}

	/**
	 * @return the character set the text of this field is written in.
	 */
	public Charset getCharset()
	{
		BaseBinaryFieldFacade host = getHost();
		return host != null ? host.getCharset() : StandardCharsets.ISO_8859_1;
	}

	@Override
	public String getStringValue()
	{
		return getCharset().decode(_field.getValue()).toString();
	}

	@Override
	public DataSource getCurrentSource(boolean hide_parent_encoding)
	{
		BaseBinaryFieldFacade host = getHost();
		if (host == null) throw new IllegalStateException("field " + this + " lies in no part of the request");
		return host.getCurrentSourceAt(getOffset(), getLength());
	}

	@Override
	public DataSource getRecordedSource()
	{
		ByteBuffer value = _field.getValue();
		byte[] bytes = new byte[value.remaining()];
		value.get(bytes);
		return new ByteArrayDataSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), bytes);
	}

	@Override
	public void setSource(DataSource source, boolean override_parent_encoding,
			DataSourceReplacementConflictHandler replacementMode)
	{
		if (_self_host != this)
			_self_host.setSource(source, override_parent_encoding, replacementMode);
		else
			setSourceAt(0, getLength(), source, replacementMode);
	}

	/**
	 * Returns the source that currently writes a region of this field.
	 * 
	 * @param offset the start of the region in this field.
	 * @param length the length of the region.
	 * @return the source.
	 */
	protected DataSource getCurrentSourceAt(int offset, int length)
	{
		if (offset == 0 && length == getLength()) return getCurrentSource(true);
		BaseBinaryFieldFacade host = getHost();
		if (host != null) return host.getCurrentSourceAt(getOffset() + offset, length);
		return lookupCurrentSource().getSourceAt(offset, length);
	}

	/**
	 * @return the source that currently writes this field, addressed in the coordinates of this field.
	 * @throws UnsupportedOperationException if the field is written by a source without regions.
	 */
	protected PartitionableDataSource lookupCurrentSource()
	{
		DataSource source = getCurrentSource(true);
		if (source instanceof PartitionableDataSource) return (PartitionableDataSource)source;
		throw new UnsupportedOperationException("field " + this + " is written by " + source + ", which has no regions");
	}

	/**
	 * Makes the given source write a region of this field.
	 * 
	 * @param offset the start of the region in this field.
	 * @param length the length of the region.
	 * @param source the source.
	 * @param replacementMode how sources configured before are resolved.
	 */
	protected void setSourceAt(int offset, int length, DataSource source,
			DataSourceReplacementConflictHandler replacementMode)
	{
		BaseBinaryFieldFacade host = getHost();
		if (host == null) throw new IllegalStateException("field " + this + " lies in no part of the request");
		host.setSourceAt(getOffset() + offset, length, source, replacementMode);
	}

	/**
	 * @return the binary field whose coordinates the offset of this one is in, or null for a part of the request.
	 */
	protected BaseBinaryFieldFacade getHost()
	{
		if (_parent instanceof BaseBinaryFieldFacade) return (BaseBinaryFieldFacade)_parent;
		if (_parent instanceof StringFieldFacade && _parent._parent != null) return _parent._parent.asBinaryField();
		return null;
	}

	/**
	 * @return the offset of this field in the one it was parsed from.
	 */
	protected int getOffset()
	{
		return (_field instanceof ParsedBinaryFieldData) ? ((ParsedBinaryFieldData)_field).getSourceOffset() : 0;
	}

	/**
	 * @return the length of this field in bytes.
	 */
	protected int getLength()
	{
		return _field.getValue().remaining();
	}

	/**
	 * Returns a field of a region of this one.
	 */
	protected ParsedBinaryFieldData getRegion(int offset, int length)
	{
		ByteBuffer value = _field.getSliceOfValue();
		value.position(offset).limit(offset + length);
		return new BaseParsedFieldData(value, offset);
	}

	@Override
	protected CompositeFieldFacade convertToComposite()
	{
		StringFieldFacade text = asStringField();
		return text == null ? null : text.convertToComposite();
	}

	@Override
	protected StringFieldFacade convertToStringField()
	{
		final String value = getStringValue();
		return new StringFieldFacade(this, FieldFacadeRelativeUID.NULL, getDisplayName(), () -> value);
	}

	@Override
	protected BaseBinaryFieldFacade convertToBinaryField()
	{
		return this;
	}

	private final BinaryValueFieldData _field;
}
