/* Stand-in for libBackgammon.so, the game's native engine (rules, board, drawing), which is not
 * part of this project: an empty library, so that System.loadLibrary("Backgammon") succeeds. */
