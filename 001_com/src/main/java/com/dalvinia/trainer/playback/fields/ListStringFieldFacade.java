package com.dalvinia.trainer.playback.fields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A text field parsed into a list of items.
 */
public class ListStringFieldFacade extends StringFieldFacade implements CompositeFieldFacade
{
	public ListStringFieldFacade(StringFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name,
			ParsedListStringFieldData field)
	{
		super(parent, relative_uid, name, field);
		_list = field;
	}

	@Override
	public Collection<? extends FieldFacade> getChildren()
	{
		if (_items == null)
		{
			_items = new ArrayList<StringFieldFacade>();
			for (ParsedStringFieldData item : _list.getChildren())
			{
				_items.add(wrapChild(new FieldFacadeRelativeUID(String.valueOf(_items.size())), null, item));
			}
		}
		return _items;
	}

	private final ParsedListStringFieldData _list;
	private List<StringFieldFacade> _items;
}
