package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.fields.parsers.StringParser;
import com.dalvinia.util.CollectionUtils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Collection;

/**
 * String view over a parent facade. Regions are char positions in this field's value and become
 * byte positions only when a binary parent is reached.
 */
public class StringFieldFacade extends BaseFieldFacade
{
	/**
	 * Capacity of the scratch byte buffer handed to ContentDecoder.measureBytes for each
	 * conversion.
	 */
	private static final int TRANSLATION_BUFFER_SIZE = 2048;
	private final StringValueFieldData _field;

	public StringFieldFacade(    BaseFieldFacade parent,
							   FieldFacadeRelativeUID relative_uid,
							   String name,
							   StringValueFieldData sfd )
	{
		super( parent, relative_uid, name );

		if( sfd == null )
			throw new NullPointerException( "field" );

		_field = sfd;
	}

	protected NameValueStringFieldFacade wrapChild( FieldFacadeRelativeUID relative_uid,
												   String name,
												   NameValueStringFieldData<?> field )
	{
		return new NameValueStringFieldFacade( this,
											   relative_uid,
											   name,
											   field );
	}

	/**
	 * The first matching type wins, so a class matching several checks gets the earliest facade.
	 * Anything unmatched becomes a plain string facade.
	 */
	protected StringFieldFacade wrapChild( FieldFacadeRelativeUID relative_uid,
										   String name,
										   StringValueFieldData field )
	{
		if( field instanceof ParsedListStringFieldData )
			return new ListStringFieldFacade( this, relative_uid, name, (ParsedListStringFieldData)field );

		if( field instanceof NameValueStringFieldData<?> )
			return wrapChild( relative_uid, name, (NameValueStringFieldData<?>)field );

		if( field instanceof ComponentStringFieldData )
			return new ComponentStringFieldFacade( this,
												   relative_uid,
												   name,
												   (ComponentStringFieldData)field );

		return new StringFieldFacade( this, relative_uid, name, field );
	}

	@Override
	protected CompositeFieldFacade convertToComposite()
	{
		// Each parser is tried in turn. A ParsingException only means this parser does not apply,
		// so the next one is tried.
		extractors:for( StringParser extractor : getParserRegistry().selectParsers( this ) )
		{
			try
			{
				final ParsedStringFieldData state = extractor.parse( _field );

				// A result is dropped if it repeats content already on this facade or an ancestor.
				// That covers a lone child equal to an ancestor's data, or the same parser
				// yielding equal content. Without this, the same text would be wrapped again.
				preparsed:for( BaseFieldFacade preparsed = this;
						   preparsed != null;
						   preparsed = preparsed._parent )
				{
					FieldData compdata = preparsed.getField();

					// Ancestors with no field data are skipped, not treated as a match.
					if( compdata == null )
						continue preparsed;

					if( state instanceof CompositeFieldData )
					{
						Collection<? extends ParsedStringFieldData> children
							= ( ( (CompositeFieldData)state ).getChildren() );

						if( ( children.size() == 1 ) )
						{
							final ParsedStringFieldData child_data = CollectionUtils.first( children );

							if( child_data.isContentEqual( compdata ) )
								continue extractors;
						}
					}

					StringParser parser = preparsed.getParser();

					if( extractor.equals( parser )
					&&	state.isContentEqual( compdata ) )
						continue extractors;
				}

				StringFieldFacade reparsed = wrapChild( FieldFacadeRelativeUID.NULL,
														  null,
														  state );

				reparsed.setParser( extractor );

				// Only composite results are returned. Other results are logged and the next
				// parser is tried.
				if( reparsed instanceof CompositeFieldFacade )
					return (CompositeFieldFacade)reparsed;
				else
				{
					Debug.log.out( "StringFieldFacade.convertToComposite - Parser returned non composite result, which is not supported at this time" );
				}
			}
			catch( ParsingException e )
			{
			}
		}

		// When no parser gives a new composite, the base conversion is used.
		return super.convertToComposite();
	}

	@Override
	public StringValueFieldData getField()
	{
		return _field;
	}

	@Override
	public String getStringValue()
	{
		return _field.getValue();
	}

	@Override
	protected final StringFieldFacade asStringField()
	{
		return this;
	}

	@Override
	protected final StringFieldFacade convertToStringField()
	{
		return this;
	}

	/**
	 * offset and length are char counts within this field's value. OR-ing them leaves the sign bit
	 * set if either is negative, e.g. (3 | -1) < 0.
	 */
	protected DataSource getSourceAt( int offset, int length, boolean hide_parent_encoding )
	{
		if( ( offset | length ) < 0 )
			throw new IllegalArgumentException( "Negative value in region [" + offset + ":" + length + "]" );

		// If the parent is a string type, pass most of the buck to it
		if( _parent instanceof StringFieldFacade )
		{
			StringFieldFacade parent = (StringFieldFacade)_parent;

			// If this object is a view into a single region of the parent, correct the offset to
			// represent the start of our view
			if( _field instanceof com.dalvinia.trainer.playback.fields.ParsedStringFieldData )
			{
				final ParsedStringFieldData field = (ParsedStringFieldData)_field;

				int rec_length = field.getSourceLength();

				// The bound is checked only for parsed views, against their recorded source
				// length.
				if( offset + length > rec_length )
					throw new IllegalArgumentException( "Region [" + offset + ":" + length + "] not valid in [0:" + rec_length );

				// Shifts into the parent's coordinates. A view at source offset 10 asked for [2:3]
				// passes [12:3] upward.
				offset += field.getSourceOffset();
			}

			return parent.getSourceAt( offset, length, hide_parent_encoding );
		}

		// If the parent is a binary type, we use it to help convert this region to a byte region that we can then return the source for
		if( _parent instanceof BaseBinaryFieldFacade )
		{
			BaseBinaryFieldFacade parent = (BaseBinaryFieldFacade)_parent;

			// Converted in place from a char offset and length to a byte offset and length in the
			// parent's charset.
			int[] points = new int[] { offset, length };

			translateToBytes( points, parent.getCharset(), _field.getValue() );

			final PartitionableDataSource parent_source = parent.lookupCurrentSource();

			PartitionableDataSource child_source = parent_source.getChild( points[ 0 ], points[ 1 ] );

			return child_source.getValue( hide_parent_encoding );
		}

		// Any other parent returns its whole current source, and the requested region is not
		// applied.
		return _parent.getCurrentSource( hide_parent_encoding );
	}

	protected void setSourceAt( int offset,
								int length,
								DataSource source,
								DataSourceReplacementConflictHandler replacementMode )
	{
		// No negative check here. translateToBytes rejects negative points, but only on the binary
		// path.
		if( _field instanceof ParsedStringFieldData )
			offset += ( (ParsedStringFieldData)_field ).getSourceOffset();

		if( _parent instanceof StringFieldFacade )
			( (StringFieldFacade)_parent ).setSourceAt( offset, length, source, replacementMode );
		else
		{
			// The parent must be a string or binary facade; any other type fails this cast.
			BaseBinaryFieldFacade parent = (BaseBinaryFieldFacade)_parent;

			int[] points = new int[] { offset, length };

			translateToBytes( points, parent.getCharset(), _field.getValue() );

			parent.setSourceAt( points[ 0 ], points[ 1 ], source, replacementMode );
		}
	}

	@Override
	protected BaseBinaryFieldFacade convertToBinaryField()
	{
		// Returns null unless the parent is a string facade.
		if( !( _parent instanceof StringFieldFacade ) )
			return null;

		StringFieldFacade parent = (StringFieldFacade)_parent;

		final BaseBinaryFieldFacade binary_parent = parent.asBinaryField();

		BinaryValueFieldData data;

		data = binary_parent.getField();

		if( _field instanceof ParsedStringFieldData )
		{
			final ParsedStringFieldData sfd = (ParsedStringFieldData)_field;

			// Coordinates are in the parent's string, so they are translated using that string and
			// the charset of its binary form.
			final int[] coords = new int[] { sfd.getSourceOffset(), sfd.getSourceLength() };

			translateToBytes( coords, binary_parent.getCharset(), parent.getStringValue() );

			final ByteBuffer bb;

			final int offset;

			// TODO: possible translation issue
			// TODO: this algorithm is VERY slow, especially on large parent docs where this is a small indexable region in the middle of it

			bb = data.getSliceOfValue();

			offset = coords[ 0 ];
			// Restricts the slice to the region. The byte offset is kept alongside it in
			// BaseParsedFieldData.
			bb.position( offset ).limit( offset + coords[ 1 ] );

			data = new BaseParsedFieldData( bb, offset );
		}
		else
			data = new BaseBinaryValueFieldData( data.getValue() );

		return new BaseBinaryFieldFacade( this,
					FieldFacadeRelativeUID.NULL, null, data );
	}

	@Override
	public void setSource( DataSource source, boolean override_parent_encoding, DataSourceReplacementConflictHandler replacementMode )
	{
		// TODO: for the case of the string version, this should be abstracted to include parent nodes, but must be reasonably safe (or reporting of warnings and/or conflict recovery).
		// TODO: Must be mid delimiter aware ex. this 'should@blockThis' must block 'should@useThis can' because in the final context, the applied source merely replaces the mid setting
		if( _self_host != this )
			_self_host.setSource( source, override_parent_encoding, replacementMode );
		else
			setSourceAt( 0, _field.getValue().length(), source, replacementMode );
	}

	/**
	 * Points are read as consecutive runs, offset first and then length, since each limit is set
	 * from the buffer's current position. Malformed or unmappable chars are dropped rather than
	 * failing.
	 */
	private static void translateToBytes( int[] points, Charset cs, String value )
	{
		final CharsetEncoder encoder = cs.newEncoder()
				.onMalformedInput( CodingErrorAction.IGNORE )
				.onUnmappableCharacter( CodingErrorAction.IGNORE );

		final CharBuffer cb = CharBuffer	.wrap( value );
		final ByteBuffer bb = ByteBuffer	.allocate( TRANSLATION_BUFFER_SIZE );

		for( int idx = 0; idx < points.length; idx++ )
		{
			final int point = points[ idx ];

			if( point < 0 )
				throw new IllegalArgumentException( "negative point supplied: points[" + idx + "]=" + point );

			// CharBuffer.limit throws IllegalArgumentException if a point runs past the end of the
			// value.
			cb.limit( cb.position() + point );

			points[ idx ] = ContentDecoder.measureBytes( cb, bb, encoder );
		}
	}

	@Override
	public DataSource getCurrentSource( boolean hide_parent_encoding )
	{
		// Parsed views span their recorded source length; others span the full value length.
		if( _field instanceof ParsedStringFieldData )
		{
			final ParsedStringFieldData parsed = (ParsedStringFieldData)_field;

			return getSourceAt( 0, parsed.getSourceLength(), hide_parent_encoding );
		}

		return getSourceAt( 0, _field.getValue().length(), hide_parent_encoding );
	}

	@Override
	public DataSource getRecordedSource()
	{
		if( _field instanceof ParsedStringFieldData )
		{
			final ParsedStringFieldData field = (ParsedStringFieldData)_field;
			final int[] coordinates = new int[] { field.getSourceOffset(), field.getSourceLength() };

			BaseFieldFacade parent = this._parent;
			StringValueFieldData parent_string_form = field;

			// Only the offset accumulates through string ancestors, and the length is kept. The
			// loop ends with parent_string_form holding the topmost string, so translation uses
			// that text.
			while( parent instanceof StringFieldFacade )
			{
				parent_string_form = ( (StringFieldFacade)parent ).getField();

				if( parent_string_form instanceof ParsedStringFieldData )
					coordinates[ 0 ] += ( (ParsedStringFieldData)parent_string_form ).getSourceOffset();

				parent = parent._parent;
			}

			// Null when the chain does not end at a binary facade, or when its recorded source is
			// not partitionable.
			if( !( parent instanceof BaseBinaryFieldFacade ) )
				return null; // TODO: wire up recorded sources from llnlayer reaching deep into the stringlayer.  Will have to be replaced w/ an updated model once that stuff is functional.

			final DataSource source = parent.getRecordedSource();

			if( !( source instanceof PartitionableDataSource ) )
				return null; // TODO: if its not a partitionable source, how to get a region form the child in the middle?  Only by reaching out to its parent

			translateToBytes( coordinates, ( (BaseBinaryFieldFacade)parent ).getCharset(), parent_string_form.getValue() );

			return ( (PartitionableDataSource)source ).getSourceAt( coordinates[ 0 ], coordinates[ 1 ] );
		}

		return _parent.getRecordedSource(); // TODO: get rid of this 'catch all' once its all defined
	}
}
