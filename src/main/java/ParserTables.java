/**
 * Event scripts, by the anim number of the kind-77 trigger that runs them (Hero.updateScript): an
 * opcode followed by its arguments, ending with -1. TileData.scripts go on after these.
 */
public final class ParserTables {

	/**
	 * The row index is the trigger's anim number. Adding a script here shifts every TileData
	 * script's anim by one.
	 */
	public static final short[][] scripts = {
		// 0: the prologue on map 0, with the leader held still. The story text with its CG drawn
		// through the ripple, one frame for the dialog to come up, wait for OK; the text crawl; the
		// gold notice; its own flag, so it never runs again; the autosave; the leader let go; end.
		{
			1053,
			1017,
			32, 0, 0, 4,
			1, 1,
			8,
			1018,
			1054, 1, 2,
			1, 90,
			1055,
			24, 0, 100,
			8,
			25, 0, 1,
			20,
			8,
			1052,
			-1
		}
	};
}
