package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.dalvinia.trainer.playback.fields.parsers.StringParser;

import java.util.Collection;
import java.util.Collections;

/**
 * The common part of field facades: the tree they form, the parser that
 * produced each one, and their binary and text views.
 */
public abstract class BaseFieldFacade implements FieldFacade
{
	//------------------------------------------------------------------------------------
	/**
	 * <p>
	 * CTOR - BaseFieldFacade
	 * </p>
	 * 
	 * @param parent the facade of the enclosing field, null for a root.
	 * @param relative_uid the identity of this facade among its parent's children.
	 * @param name the name shown for the field, or null.
	 */
	protected BaseFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name)
	{
		_parent = parent;
		_relative_uid = relative_uid;
		_name = name;
	}

	/**
	 * @return the content of the field.
	 */
	public abstract FieldData getField();

	/**
	 * @return the name shown for the field, or null.
	 */
	@Override
	public String getDisplayName()
	{
		return _name;
	}

	@Override
	public FieldFacade getParent()
	{
		return _parent;
	}

	@Override
	public String getDisplayValue()
	{
		return getStringValue();
	}

	//------------------------------------------------------------------------------------
	public StringParser getParser()
	{
		return _parser;
	}

	//------------------------------------------------------------------------------------
	public void setParser(StringParser parser)
	{
		_parser = parser;
	}

	/**
	 * @return the parser that produced this field, or null for a field that was not parsed out of another.
	 */
	public Parser getOriginatingParser()
	{
		return _originating_parser != null ? _originating_parser : _parser;
	}

	//------------------------------------------------------------------------------------
	protected void setOriginatingParser(Parser parser)
	{
		_originating_parser = parser;
	}

	/**
	 * @return the parsers available to the facades of this tree.
	 */
	protected ParserRegistry getParserRegistry()
	{
		return _parent.getParserRegistry();
	}

	@Override
	public Collection<? extends FieldFacade> getChildren()
	{
		if (!_composite_converted)
		{
			_composite = convertToComposite();
			_composite_converted = true;
		}
		if (_composite == null || _composite == this) return Collections.emptyList();
		return _composite.getChildren();
	}

	/**
	 * @return a facade of the same field parsed into children, or null if no parser applies.
	 */
	protected CompositeFieldFacade convertToComposite()
	{
		return null;
	}

	/**
	 * @return the text view of this field, made once.
	 */
	protected StringFieldFacade asStringField()
	{
		if (_string_form == null) _string_form = convertToStringField();
		return _string_form;
	}

	/**
	 * @return a new text view of this field, or null if it has none.
	 */
	protected StringFieldFacade convertToStringField()
	{
		return null;
	}

	/**
	 * @return the binary view of this field, made once: for the text view of a
	 *         binary field, that field itself.
	 */
	public BaseBinaryFieldFacade asBinaryField()
	{
		if (_binary_form == null)
		{
			_binary_form = convertToBinaryField();
			if (_binary_form == null && _parent instanceof BaseBinaryFieldFacade && FieldFacadeRelativeUID.NULL.equals(_relative_uid))
				_binary_form = (BaseBinaryFieldFacade)_parent;
		}
		return _binary_form;
	}

	/**
	 * @return a new binary view of this field, or null if it has none.
	 */
	protected BaseBinaryFieldFacade convertToBinaryField()
	{
		return null;
	}

	@Override
	public String toString()
	{
		return _name != null ? _name : getStringValue();
	}

	protected final BaseFieldFacade _parent;
	/** the facade that hosts the content of this one: setting a source is passed to it */
	protected BaseFieldFacade _self_host = this;
	private final FieldFacadeRelativeUID _relative_uid;
	private final String _name;
	private StringParser _parser;
	private Parser _originating_parser;
	private CompositeFieldFacade _composite;
	private boolean _composite_converted;
	private StringFieldFacade _string_form;
	private BaseBinaryFieldFacade _binary_form;
}
