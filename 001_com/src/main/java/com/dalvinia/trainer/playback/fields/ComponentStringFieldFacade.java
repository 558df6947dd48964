package com.dalvinia.trainer.playback.fields;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A text field parsed into named components.
 */
public class ComponentStringFieldFacade extends StringFieldFacade implements CompositeFieldFacade
{
	public ComponentStringFieldFacade(StringFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name,
			ComponentStringFieldData field)
	{
		super(parent, relative_uid, name, field);
		_data = field;
	}

	/**
	 * @return the components by name, in the order they appear.
	 */
	public Map<String, StringFieldFacade> getComponents()
	{
		if (_components == null)
		{
			Map<String, StringFieldFacade> components = new LinkedHashMap<String, StringFieldFacade>();
			for (Map.Entry<String, ParsedStringFieldData> entry : _data.getComponents().entrySet())
			{
				components.put(entry.getKey(), wrapChild(new FieldFacadeRelativeUID(entry.getKey()), entry.getKey(), entry.getValue()));
			}
			_components = Collections.unmodifiableMap(components);
		}
		return _components;
	}

	@Override
	public Collection<? extends FieldFacade> getChildren()
	{
		return getComponents().values();
	}

	private final ComponentStringFieldData _data;
	private Map<String, StringFieldFacade> _components;
}
