/*
 * Wraps a field assignment mapper in an undoable command. Executing it runs the mapper's field
 * assignment. Undoing it runs a removal command that strips from the mapper's test case everything
 * carrying the assignment map's tags or authors. The static factories build that removal compound
 * and an apply compound that runs the removal before the assignment, so applying twice does not
 * stack a second set of extractors, filters and data sources on top of the first.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.command.Command;
import com.aldelix.command.CompoundCommand;
import com.aldelix.trainer.command.RemoveExtractorsCommand;
import com.aldelix.trainer.command.RemoveFiltersCommand;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.management.DerivedAuthorDataSourceSelector;
import com.dalvinia.trainer.playback.datasource2.management.RemoveDataSourceCommand;

public class ApplyFieldAssignmentMapCommand
	extends Command
{
	private final FieldAssignmentMapper _mapper;
	public static final String ASM1_TAG_PREFIX = "DynamicField#";

	protected ApplyFieldAssignmentMapCommand( FieldAssignmentMapper mapper )
	{
		super( "Apply Field Assignment Map", FieldAssignmentMapper.class );

		if( mapper == null )
			throw new NullPointerException( "mapper" );

		_mapper = mapper;
	}

	@Override
	public void execute()
	throws Exception
	{
		_mapper.assignFields();
	}

	@Override
	protected void doUndo()
	{
		// Undo does not restore a saved state; it removes every item matching the ASM tags and
		// authors, and the removal command is marked non-undoable before it runs.
		Command remove = createRemoveAsmCommand( _mapper._testcase );

		remove.setUndoable( false );

		try
		{
			remove.execute();
		}
		catch( RuntimeException re )
		{
			throw re;
		}
		catch( Exception ex )
		{
			// Checked failures are logged and rethrown unchecked because doUndo declares no
			// exceptions; runtime exceptions are rethrown unwrapped by the clause above.
			Debug.log.out( "ApplyFieldAssignmentCommand.doUndo() - ASM removal failed: ", ex );
			throw new RuntimeException( ex );
		}
	}

	@Override
	public boolean referencesObject( Object o )
	{
		return false;
	}

	public static Command createRemoveAsmCommand( HTTPTestCase testcase )
	{
		// Removes entries tagged with ASM1_TAG_PREFIX and with #asm2, plus data sources whose
		// derived author is ASM or Authenticator.
		return	new CompoundCommand(
					"Remove ASM",
					FieldAssignmentMapper.class,
					new RemoveExtractorsCommand( ASM1_TAG_PREFIX, true, testcase ),
					new RemoveFiltersCommand( ASM1_TAG_PREFIX, true, testcase ),
					new RemoveExtractorsCommand( "#asm2", testcase ),
					new RemoveDataSourceCommand( testcase, new DerivedAuthorDataSourceSelector( AutomatedDataSourceAuthor.ASM ) ),
					new RemoveDataSourceCommand( testcase, new DerivedAuthorDataSourceSelector( AutomatedDataSourceAuthor.Authenticator ) )
				);
	}

	public static Command createApplyAsmCommand( FieldAssignmentMapper mapper )
	{
		return
			new CompoundCommand(
				"Apply ASM",
				FieldAssignmentMapper.class,
				createRemoveAsmCommand( mapper._testcase ),
				new ApplyFieldAssignmentMapCommand( mapper ) );
	}
}
