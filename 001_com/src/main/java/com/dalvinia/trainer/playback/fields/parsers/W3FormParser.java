package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.fields.BaseParsedFieldData;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses a URL-encoded list (application/x-www-form-urlencoded: a form body or
 * a query string) into its pairs. The components of the result are the pairs,
 * keyed by their position ("0", "1", ...); each pair has the components NAME
 * and VALUE. A pair without '=' has an empty VALUE at its end.
 */
public final class W3FormParser implements BinaryParser
{
	public static final W3FormParser INSTANCE = new W3FormParser();

	public static final String NAME = "NAME";
	public static final String VALUE = "VALUE";

	private W3FormParser()
	{
	}

	@Override
	public String getName()
	{
		return TextFactory.getText("Form");
	}

	@Override
	public ParsedBinaryFieldData parse(BinaryValueFieldData field)
	{
		ByteBuffer list = field.getSliceOfValue();
		int length = list.remaining();
		Map<String, ParsedBinaryFieldData> pairs = new LinkedHashMap<String, ParsedBinaryFieldData>();
		int start = 0;
		while (start < length)
		{
			int end = start;
			int equals = -1;
			while (end < length && list.get(end) != '&')
			{
				if (equals < 0 && list.get(end) == '=') equals = end;
				end++;
			}
			if (end > start)
			{
				int name_end = equals < 0 ? end : equals;
				int value_start = equals < 0 ? end : equals + 1;
				Map<String, ParsedBinaryFieldData> parts = new LinkedHashMap<String, ParsedBinaryFieldData>();
				parts.put(NAME, region(list, start, name_end, start));
				parts.put(VALUE, region(list, value_start, end, start));
				ByteBuffer pair = list.duplicate();
				pair.limit(end).position(start);
				pairs.put(String.valueOf(pairs.size()), new BaseParsedFieldData(pair, start, parts));
			}
			start = end + 1;
		}
		return new BaseParsedFieldData(list, 0, pairs);
	}

	private static ParsedBinaryFieldData region(ByteBuffer list, int start, int end, int pair_start)
	{
		ByteBuffer value = list.duplicate();
		value.limit(end).position(start);
		return new BaseParsedFieldData(value, start - pair_start);
	}
}
