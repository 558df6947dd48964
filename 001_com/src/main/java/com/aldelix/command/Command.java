package com.aldelix.command;

/**
 * A change to the user's data that can be carried out, and usually undone.
 * A command that is not to be undone can skip keeping what an undo would need:
 * see {@link #setUndoable(boolean)}.
 */
public abstract class Command
{
	private final String _name;
	private final Class<?> _context;
	private boolean _undoable = true;

	/**
	 * @param name the name of the change, as shown to the user (e.g. "Apply ASM").
	 * @param context the class on whose behalf the change is made.
	 */
	protected Command(String name, Class<?> context)
	{
		_name = name;
		_context = context;
	}

	public abstract void execute()
	throws Exception;

	/**
	 * Reverts the change made by {@link #execute()}.
	 *
	 * @throws IllegalStateException if the command is not undoable.
	 */
	public void undo()
	{
		if (!isUndoable())
			throw new IllegalStateException("Command \"" + _name + "\" cannot be undone");
		doUndo();
	}

	protected abstract void doUndo();

	public boolean isUndoable()
	{
		return _undoable;
	}

	public void setUndoable(boolean undoable)
	{
		_undoable = undoable;
	}

	/**
	 * @return true if the command holds on to the object, e.g. to restore it on
	 * undo, so that the command is to be dropped when the object goes away.
	 */
	public abstract boolean referencesObject(Object o);

	@Override
	public String toString()
	{
		return _name + " (" + (_context != null ? _context.getSimpleName() : "-") + ")";
	}
}
