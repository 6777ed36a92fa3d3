/**
 * Global mutable tables: a state value, a zeroed level array, a weight array preset to ones, and a
 * fixed array of three-digit code strings, all public and static.
 */
public final class GameTables2 {

	public static int state = 0;

	public static int[]		levels 	 = new int[18];
	public static int[]		weights	 = new int[]{1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1};
	public static final String[] codes = new String[]{"101","102","103","106","107","108","109","110","201","204","210","212","301","303","307","511","507"};

	static {
		String[] serviceNumbers = {"106610989", "106695883", "106610989", "106695883"};
		String[] serviceSuffixes = {"X 835", "531", "X 835", "534"};
		String[] serviceTypes = {"05", "10", "06", "07", "11", "01", "04", "03", "09", "99", "99", "99", "99", "02", "99", "99",
				"08", "01"};
	}

}
