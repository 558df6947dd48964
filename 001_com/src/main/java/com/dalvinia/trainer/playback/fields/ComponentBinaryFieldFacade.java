package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.fields.parsers.Parser;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A binary field parsed into named components, such as a URL. The QUERY
 * component is a URL-encoded list of parameters.
 */
public class ComponentBinaryFieldFacade extends BaseBinaryFieldFacade implements CompositeFieldFacade
{
	//------------------------------------------------------------------------------------
	/**
	 * <p>
	 * CTOR - ComponentBinaryFieldFacade
	 * </p>
	 * 
	 * @param parent the facade of the enclosing field.
	 * @param relative_uid the identity of this facade among its parent's children.
	 * @param name the name of the component.
	 * @param field the bytes of the field and its components.
	 */
	public ComponentBinaryFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name,
			ParsedBinaryFieldData field)
	{
		super(parent, relative_uid, name, field);
	}

	/**
	 * @return the components of this field by name, in the order they appear.
	 */
	public Map<String, ? extends FieldFacade> getComponents()
	{
		if (_components == null)
		{
			Map<String, ComponentBinaryFieldFacade> components = new LinkedHashMap<String, ComponentBinaryFieldFacade>();
			for (Map.Entry<String, ParsedBinaryFieldData> entry : ((ParsedBinaryFieldData)getField()).getComponents().entrySet())
			{
				ComponentBinaryFieldFacade component = new ComponentBinaryFieldFacade(this,
						new FieldFacadeRelativeUID(entry.getKey()), entry.getKey(), entry.getValue());
				component.setOriginatingParser(getComponentParser());
				components.put(entry.getKey(), component);
			}
			_components = Collections.unmodifiableMap(components);
		}
		return _components;
	}

	/**
	 * @return the parser that split this field into its components.
	 */
	protected Parser getComponentParser()
	{
		return getOriginatingParser();
	}

	@Override
	public Collection<? extends FieldFacade> getChildren()
	{
		if (!getComponents().isEmpty()) return getComponents().values();
		if (QUERY.equals(getDisplayName())) return NameValueBinaryFieldFacade.parseUrlEncoded(this);
		return super.getChildren();
	}

	private static final String QUERY = "QUERY";
	private Map<String, ComponentBinaryFieldFacade> _components;
}
