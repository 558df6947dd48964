package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.fields.BaseParsedFieldData;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses an HTTP URL, absolute ({@code scheme://host:port/path?query}) or an
 * absolute path ({@code /path?query}), into the components PROTOCOL, HOST
 * (host and port), PATHQUERY, and within PATHQUERY the components PATH and
 * QUERY. Offsets of components are relative to the field they are part of.
 */
public final class HttpUrlFieldParser implements BinaryParser
{
	public static final HttpUrlFieldParser INSTANCE = new HttpUrlFieldParser();

	private HttpUrlFieldParser()
	{
	}

	/**
	 * The components of a URL, by the names this parser gives them.
	 */
	public enum UrlField
	{
		Protocol("PROTOCOL"), HostPort("HOST"), PathQuery("PATHQUERY");

		UrlField(String component)
		{
			_component = component;
		}

		private final String _component;
	}

	/**
	 * Assembles the URL a source writes and returns one of its components.
	 *
	 * @return the component, or null if the URL has none (e.g. no host in an absolute path)
	 * @throws OutOfDataError if the URL can not be assembled, or is no URL
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String getValueAsString(DataSource url, UrlField field, DataSourceAssembler assembler)
		throws OutOfDataError
	{
		ParsedBinaryFieldData parsed;
		try
		{
			parsed = DataSourceAssembler.getParsedValue(assembler, url, INSTANCE);
		}
		catch (ParsingException e)
		{
			throw new OutOfDataError("not a URL: " + e.getMessage());
		}
		ParsedBinaryFieldData component = parsed.getComponents().get(field._component);
		return component == null ? null : StandardCharsets.ISO_8859_1.decode(component.getValue()).toString();
	}

	@Override
	public String getName()
	{
		return TextFactory.getText("URL");
	}

	@Override
	public ParsedBinaryFieldData parse(BinaryValueFieldData field) throws ParsingException
	{
		ByteBuffer url = field.getSliceOfValue();
		int length = url.remaining();
		Map<String, ParsedBinaryFieldData> components = new LinkedHashMap<String, ParsedBinaryFieldData>();
		int path_start = 0;
		if (length == 0 || url.get(0) != '/')
		{
			int scheme_end = indexOf(url, 0, length, (byte)':');
			if (scheme_end <= 0 || scheme_end + 2 >= length || url.get(scheme_end + 1) != '/' || url.get(scheme_end + 2) != '/')
				throw new ParsingException("not an HTTP URL");
			components.put("PROTOCOL", region(url, 0, scheme_end, null));
			int host_start = scheme_end + 3;
			path_start = host_start;
			while (path_start < length && url.get(path_start) != '/' && url.get(path_start) != '?')
			{
				path_start++;
			}
			if (path_start == host_start) throw new ParsingException("URL without host");
			components.put("HOST", region(url, host_start, path_start - host_start, null));
		}
		Map<String, ParsedBinaryFieldData> pathquery = new LinkedHashMap<String, ParsedBinaryFieldData>();
		int query_mark = indexOf(url, path_start, length, (byte)'?');
		int path_end = query_mark < 0 ? length : query_mark;
		pathquery.put("PATH", region(url, path_start, path_end - path_start, path_start));
		if (query_mark >= 0)
		{
			pathquery.put("QUERY", region(url, query_mark + 1, length - query_mark - 1, path_start));
		}
		components.put("PATHQUERY", region(url, path_start, length - path_start, null, pathquery));
		return new BaseParsedFieldData(url, 0, components);
	}

	private static int indexOf(ByteBuffer buffer, int from, int to, byte b)
	{
		for (int idx = from; idx < to; idx++)
		{
			if (buffer.get(idx) == b) return idx;
		}
		return -1;
	}

	private static ParsedBinaryFieldData region(ByteBuffer url, int offset, int length, Integer parent_offset)
	{
		return region(url, offset, length, parent_offset, new LinkedHashMap<String, ParsedBinaryFieldData>());
	}

	/** parent_offset: start of the enclosing component, or null when the enclosing field is the whole URL */
	private static ParsedBinaryFieldData region(ByteBuffer url, int offset, int length, Integer parent_offset,
			Map<String, ParsedBinaryFieldData> components)
	{
		ByteBuffer value = url.duplicate();
		value.limit(offset + length).position(offset);
		return new BaseParsedFieldData(value, parent_offset == null ? offset : offset - parent_offset, components);
	}
}
