package com.aldelix.command;

import com.aldelix.util.Debug;

/**
 * A command made of other commands, carried out in order and undone in
 * reverse order. If one of them fails, those already carried out are undone
 * (when they can be) before the failure is passed on.
 */
public class CompoundCommand
	extends Command
{
	private final Command[] _commands;

	public CompoundCommand(String name, Class<?> context, Command... commands)
	{
		super(name, context);
		_commands = commands.clone();
	}

	@Override
	public void execute()
	throws Exception
	{
		for (int i = 0; i < _commands.length; i++)
		{
			try
			{
				_commands[i].execute();
			}
			catch (Exception e)
			{
				revert(i);
				throw e;
			}
		}
	}

	private void revert(int executed)
	{
		for (int i = executed - 1; i >= 0; i--)
		{
			if (!_commands[i].isUndoable())
				continue;
			try
			{
				_commands[i].undo();
			}
			catch (RuntimeException e)
			{
				Debug.log.out("CompoundCommand.revert() - unable to undo " + _commands[i], e);
			}
		}
	}

	@Override
	protected void doUndo()
	{
		for (int i = _commands.length - 1; i >= 0; i--)
			_commands[i].undo();
	}

	/**
	 * @return true if this command and all of its parts can be undone.
	 */
	@Override
	public boolean isUndoable()
	{
		if (!super.isUndoable())
			return false;
		for (Command command : _commands)
		{
			if (!command.isUndoable())
				return false;
		}
		return true;
	}

	/**
	 * Sets whether this command and all of its parts are to be undoable.
	 */
	@Override
	public void setUndoable(boolean undoable)
	{
		super.setUndoable(undoable);
		for (Command command : _commands)
			command.setUndoable(undoable);
	}

	@Override
	public boolean referencesObject(Object o)
	{
		for (Command command : _commands)
		{
			if (command.referencesObject(o))
				return true;
		}
		return false;
	}
}
