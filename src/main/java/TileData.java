/**
 * Event scripts that follow ParserTables.scripts: scripts[i] is run by the trigger whose anim is
 * ParserTables.scripts.length + i.
 */
public final class TileData {

	/**
	 * ParserTables has one script, so scripts[0] here is anim 1.
	 */
	public static final short[][] scripts = {
		// Anim 1 on map 0: a two-way question. Answer 0 runs to 1026, answer 1 from 1026 to 1027;
		// each shows its own notice.
		{
			1010, 0, 1, 2,
			8,
			1016,
			16, 3,
			1026,
			16, 4,
			1027,
			8,
			-1
		}
	};
}
