package com.aldelix.trainer.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The substitutions made in one request, in the order they were made.
 */
public class ParameterSubstitutionList implements Serializable
{
	private static final long serialVersionUID = 1L;

	public void add(ParameterSubstitution substitution)
	{
		_substitutions.add(substitution);
	}

	public int size()
	{
		return _substitutions.size();
	}

	public ParameterSubstitution get(int index)
	{
		return _substitutions.get(index);
	}

	private final List<ParameterSubstitution> _substitutions = new ArrayList<ParameterSubstitution>();
}
