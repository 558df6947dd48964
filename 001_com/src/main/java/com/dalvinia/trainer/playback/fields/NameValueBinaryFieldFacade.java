package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.fields.parsers.W3FormParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A name=value pair of a URL-encoded list: a query parameter or a form field.
 */
public class NameValueBinaryFieldFacade extends NameValueFieldFacade
{
	//------------------------------------------------------------------------------------
	/**
	 * <p>
	 * CTOR - NameValueBinaryFieldFacade
	 * </p>
	 * 
	 * @see NameValueFieldFacade#NameValueFieldFacade(BaseBinaryFieldFacade, FieldFacadeRelativeUID, String, ParsedBinaryFieldData, int, int, int, int)
	 */
	public NameValueBinaryFieldFacade(BaseBinaryFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name,
			ParsedBinaryFieldData field, int name_offset, int name_length, int value_offset, int value_length)
	{
		super(parent, relative_uid, name, field, name_offset, name_length, value_offset, value_length);
	}

	/**
	 * Splits a URL-encoded list into its pairs with the {@link W3FormParser}.
	 * 
	 * @param list the field holding the list.
	 * @return the pairs, in order.
	 */
	static List<NameValueBinaryFieldFacade> parseUrlEncoded(BaseBinaryFieldFacade list)
	{
		List<NameValueBinaryFieldFacade> pairs = new ArrayList<NameValueBinaryFieldFacade>();
		Charset charset = list.getCharset();
		for (Map.Entry<String, ParsedBinaryFieldData> entry : W3FormParser.INSTANCE.parse(list.getField()).getComponents().entrySet())
		{
			ParsedBinaryFieldData pair = entry.getValue();
			ParsedBinaryFieldData name = pair.getComponents().get(W3FormParser.NAME);
			ParsedBinaryFieldData value = pair.getComponents().get(W3FormParser.VALUE);
			NameValueBinaryFieldFacade facade = new NameValueBinaryFieldFacade(list, new FieldFacadeRelativeUID(entry.getKey()),
					decode(charset.decode(name.getValue()).toString(), charset), pair,
					name.getSourceOffset(), name.getValue().remaining(), value.getSourceOffset(), value.getValue().remaining());
			facade.setOriginatingParser(W3FormParser.INSTANCE);
			pairs.add(facade);
		}
		return pairs;
	}

	private static String decode(String name, Charset charset)
	{
		try
		{
			return URLDecoder.decode(name, charset.name());
		}
		catch (IllegalArgumentException | UnsupportedEncodingException ex)
		{
			return name;
		}
	}
}
