package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Writes a Set-Cookie value, {@code name=value; path=...; domain=...; expires=...},
 * from a source for each part; the parts without a source are left out.
 */
public class CookieAssemblyDataSource extends AbstractCompoundDataSource<Http>
{
    private static final long serialVersionUID = 3902580453218863290L;

    private static final byte[] EQUALS = "=".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PATH = "; path=".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] DOMAIN = "; domain=".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] EXPIRES = "; expires=".getBytes(StandardCharsets.US_ASCII);

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - CookieAssemblyDataSource
     * </p>
     * 
     * @param init the creation context.
     * @param name the source of the cookie name.
     * @param value the source of the cookie value.
     * @param path the source of the path attribute, or null.
     * @param domain the source of the domain attribute, or null.
     * @param expires the source of the expires attribute, or null.
     */
    public CookieAssemblyDataSource(DataSourceInitializer init, DataSource<Http> name, DataSource<Http> value,
            DataSource<Http> path, DataSource<Http> domain, DataSource<Http> expires)
    {
        super(init);
        if (name == null) throw new NullPointerException("name");
        if (value == null) throw new NullPointerException("value");
        _name = name;
        _value = value;
        _path = path;
        _domain = domain;
        _expires = expires;
    }

    @Override
    public void write(Http assembler) throws OutOfDataError
    {
        DataSourceAssembler core = assembler.getAssembler();
        DataSourceAssembler.write(assembler, _name);
        core.write(EQUALS);
        DataSourceAssembler.write(assembler, _value);
        writeAttribute(assembler, PATH, _path);
        writeAttribute(assembler, DOMAIN, _domain);
        writeAttribute(assembler, EXPIRES, _expires);
    }

    private static void writeAttribute(Http assembler, byte[] prefix, DataSource<Http> source) throws OutOfDataError
    {
        if (source == null) return;
        assembler.getAssembler().write(prefix);
        DataSourceAssembler.write(assembler, source);
    }

    @Override
    protected DataSource<Http> wrapChildReplacements(DataSourceReplacementContext<Http> replacements)
    {
        DataSource<Http> name = _name.replaceReferences(replacements);
        DataSource<Http> value = _value.replaceReferences(replacements);
        DataSource<Http> path = _path == null ? null : _path.replaceReferences(replacements);
        DataSource<Http> domain = _domain == null ? null : _domain.replaceReferences(replacements);
        DataSource<Http> expires = _expires == null ? null : _expires.replaceReferences(replacements);
        if (name == _name && value == _value && path == _path && domain == _domain && expires == _expires) return this;
        return new CookieAssemblyDataSource(DataSourceInitializer.createCopyContext(this),
                name == null ? _name : name, value == null ? _value : value, path, domain, expires);
    }

    @Override
    public Collection<DataSource<Http>> getReferences()
    {
        List<DataSource<Http>> references = new ArrayList<DataSource<Http>>(5);
        references.add(_name);
        references.add(_value);
        if (_path != null) references.add(_path);
        if (_domain != null) references.add(_domain);
        if (_expires != null) references.add(_expires);
        return references;
    }

    /**
     * @return the cookie, by its name.
     */
    @Override
    public String toString()
    {
        return "name=" + _name;
    }

    private final DataSource<Http> _name;
    private final DataSource<Http> _value;
    private final DataSource<Http> _path;
    private final DataSource<Http> _domain;
    private final DataSource<Http> _expires;
}
