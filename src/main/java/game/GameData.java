/*
 * Holds the game's fixed lookup tables and the text arrays read from SpriteBank. Text comes in
 * three steps: ids are queued with requestText, a SpriteBank load runs (loadStrings calls
 * reloadSprites itself), and getTexts then returns the arrays. loadStrings stores those arrays
 * directly, while buildDescTable and buildNameTable copy them into column tables. The static
 * initializer numbers the slot constants from the shared counter, and MenuScreen uses them as
 * array and column indexes. Rows of unitStats are picked by a unit's type, and rows of descTable
 * by a decoration's kind.
 */
package game;

public class GameData {

	/**
	 * Nineteen rows of three ids, the same row count as unitStats and MenuScreen.seenUnits.
	 */
	public static final int[][] unitSpriteIds = { {57, 58, 59}, {54, 55, 56}, {60, 61, 62},
            {51, 52, 53}, {33, 34, 35}, {66, 67, 68}, {63, 64, 65}, {36, 37, 38}, {69,
            70, 71}, {48, 49, 50}, {26, 27, 28}, {42, 43, 44}, {45, 46, 47}, {39, 40,
            41}, {75, 76, 77}, {72, 73, 74}, {78, 79, 80}, {81, 82, 83}, {84, 85, 86}
    };
	public static final int[] lowIds = {
     3, 4, 5, 6,
     7, 8, 9, 10
    };
	public static final int[] highIds = {
     25, 24, 21, 16, 15, 14, 13, 12,
     11
    };
	public static final int[] pairIds = {
     30, 87
    };
	public static final int[] level24Target = {
     9, 4
    };
	public static final int[] level55Target = {
     5, 1
    };
	public static final int[][] stageSlots = {
        {
            6, 11, 12
        }, {
            13, 1, 11, 12
        }, {
            21, 0, 11, 12
        }, {
            26, 11, 12
        }, {
            29, 18
        }, {
            32, 1, 12
        }, {
            33, 4, 7
        }, {
            37, 18, 16, 14
        }, {
            42, 3, 6, 9, 11
        }, {
            44, 11, 12
        }, {
            45, 4, 7
        }, {
            47, 1, 3, 12
        }, {
            53, 4
        }, {
            55, 0, 7, 9
        }
    };
	/**
	 * Thirteen entries, each 0, 50 or 100 except index 4, which holds -1.
	 */
	public static final short effectDamage[] = {
     0, 100, 100, 50, -1, 100, 50, 50, 50, 50,
     50, 100, 100
    };
	/**
	 * One row of seven values per unit type, read as unitStats[unit.type]. Column 5 is 0 in rows 0
	 * to 13 and 1 in rows 14 to 18, and isUnitFree and MenuScreen.buildUnitInfo split types on it.
	 * MenuScreen sizes its per-call type guard by this row count.
	 */
	public static final short unitStats[][] = {
        {
            50, 1, 3, -10, 2, 0, 3
        }, {
            50, 2, 2, -6, 1, 0, 14
        }, {
            50, 2, 3, -5, 1, 0, 16
        }, {
            50, 1, 2, -7, 1, 0, 15
        }, {
            50, 1, 2, -8, 2, 0, 1
        }, {
            100, 2, 3, -1, 2, 0, 18
        }, {
            50, 2, 3, -1, 2, 0, 17
        }, {
            50, 1, 2, -9, 2, 0, 2
        }, {
            100, 1, 3, -1, 2, 0, 5
        }, {
            50, 1, 3, -1, 2, 0, 4
        }, {
            200, 1, 3, -11, 1, 0, 19
        }, {
            50, 2, 3, -1, 4, 0, 12
        }, {
            50, 2, 3, -1, 3, 0, 11
        }, {
            50, 2, 3, -1, 5, 0, 13
        }, {
            100, 1, 3, -12, 2, 1, 1
        }, {
            50, 1, 3, -2, 2, 1, 2
        }, {
            50, 1, 2, -2, 2, 1, 3
        }, {
            50, 1, 3, -1, 2, 1, 4
        }, {
            50, 1, 3, -1, 0, 1, 5
        }
    };
	/**
	 * MenuScreen reads it as nameTable[type][secondSlot], matching the two columns buildNameTable
	 * produces.
	 */
	public static String nameTable[][];
	/**
	 * MenuScreen reads columns firstSlot to thirdSlot by decoration kind or by kindIds entry, the
	 * three columns buildDescTable produces.
	 */
	public static String descTable[][];
	/**
	 * Decoration kinds that MenuScreen.isNotBlocked rejects, so buildUnitMenu skips them even when
	 * seen flags are ignored.
	 */
	public static final int blockedIds[] = {
     16, 20, 21, 22, 23, 24, 25
    };
	/**
	 * Twenty-four rows; the first value of each row equals its own row index, 0 to 23.
	 */
	public static final byte rowFlags[][] = {
        {
            0, 0, 2
        }, {
            1, 0, 2
        }, {
            2, 0, 3
        }, {
            3, 0, 2
        }, {
            4, 0, 3
        }, {
            5, 0, 3
        }, {
            6, 0, 2
        }, {
            7, 0, -1
        }, {
            8, 0, 4
        }, {
            9, 0, -1
        }, {
            10, 0, -1
        }, {
            11, 0, -1
        }, {
            12, 0, -1
        }, {
            13, 0, -1
        }, {
            14, 0, -1
        }, {
            15, 0, 4
        }, {
            16, 0, -1
        }, {
            17, 3, -1
        }, {
            18, 4, -1
        }, {
            19, 0, -1
        }, {
            20, 0, -1
        }, {
            21, 0, -1
        }, {
            22, 0, -1
        }, {
            23, 0, -1
        }
    };
	/**
	 * Twenty-six rows. MenuScreen sizes its per-call decoration guard by this length and indexes
	 * that guard by Decoration.kind, so every listed kind must be below 26; seenDecorations also
	 * has 26 flags.
	 */
	public static final short tierStats[][] = {
        {
            50, 1, 1, 1, 0, 0
        }, {
            50, -1, 1, 3, 0, 0
        }, {
            100, -1, 1, 0, 0, 2
        }, {
            70, -1, 1, 3, 0, 2
        }, {
            100, 1, 1, 0, 0, 0
        }, {
            500, -1, 1, 0, 0, 0
        }, {
            0, -1, 1, 0, 0, 0
        }, {
            500, -1, -1, 0, 1, 0
        }, {
            500, -1, 1, 0, 1, 0
        }, {
            500, 1, -1, 0, 0, 0
        }, {
            500, -1, -1, 0, 0, 0
        }, {
            0, -1, 1, 0, 0, 0
        }, {
            500, 1, 1, 0, 0, 0
        }, {
            0, -1, 1, 0, 0, 0
        }, {
            500, -1, -1, 0, 1, 0
        }, {
            500, -1, -1, 0, 1, 0
        }, {
            0, -1, -1, 0, 1, 0
        }, {
            0, -1, -1, 0, 1, 0
        }, {
            0, -1, -1, 0, 1, 0
        }, {
            0, -1, -1, 0, 1, 0
        }, {
            0, -1, -1, 0, 1, 0
        }, {
            0, -1, -1, 0, -1, 0
        }, {
            0, -1, -1, 0, -1, 0
        }, {
            0, -1, -1, 0, -1, 0
        }, {
            0, -1, -1, 0, -1, 0
        }, {
            0, -1, -1, 0, -1, 0
        }
    };
	/**
	 * Nine descTable row ids, set in the static initializer. MenuScreen.seenKinds has one flag per
	 * entry, and buildKindMenu maps its index through here, so index 7 reads row 8.
	 */
	public static final byte kindIds[];
	/**
	 * Text 70, indexed by the TEXT_ constants and, in MenuScreen, by thirtyThirdSlot (33) and
	 * thirtyFourthSlot (34).
	 */
	public static String labels[];
	/**
	 * Three rows, from texts 72, 73 and 74 in that order.
	 */
	public static String chapterNames[][];
	public static String speakerNames[];
	/**
	 * Three rows, from texts 67, 68 and 69 in that order.
	 */
	public static String campaignTexts[][];
	/**
	 * Numbering counter for the slot constants; the static initializer leaves it at 50, one past
	 * fortyNinthSlot.
	 */
	public static int counter = 0;
	public static final byte breakpoints[] = {
     20, 40, 60
    };
	public static final byte breakLists[][] = {
        {
            3, 6, 12, 20
        }, {
            25, 28, 31, 35, 37, 40
        }, {
            44, 49, 52, 55, 61
        }
    };

	/**
	 * All eight requests are queued before the single reloadSprites call, and every getTexts read
	 * comes after it: the same request, load and read order the build methods need. Calling it
	 * again replaces every array it assigns.
	 */
	protected static final void loadStrings() {

		SpriteBank.getInstance().requestText(70);
		SpriteBank.getInstance().requestText(71);
		SpriteBank.getInstance().requestText(72);
		SpriteBank.getInstance().requestText(73);
		SpriteBank.getInstance().requestText(74);
		SpriteBank.getInstance().requestText(67);
		SpriteBank.getInstance().requestText(68);
		SpriteBank.getInstance().requestText(69);
		SpriteBank.getInstance().reloadSprites();
		labels = SpriteBank.getInstance().getTexts(70);
		speakerNames = SpriteBank.getInstance().getTexts(71);
		chapterNames = new String[][]{SpriteBank.getInstance().getTexts(72), SpriteBank.getInstance().getTexts(73), SpriteBank.getInstance().getTexts(74)};
		// The two-element rows allocated here are discarded, since each row is then replaced by
		// the whole array getTexts returns, whatever its length.
		campaignTexts = new String[3][2];
		campaignTexts[0] = SpriteBank.getInstance().getTexts(67);
		campaignTexts[1] = SpriteBank.getInstance().getTexts(68);
		campaignTexts[2] = SpriteBank.getInstance().getTexts(69);
	}

	/**
	 * Requests the three texts that buildDescTable reads; call this before loading and building
	 * the table.
	 */
	protected static final void requestDescTexts() {

		SpriteBank.getInstance().requestText(61);
		SpriteBank.getInstance().requestText(62);
		SpriteBank.getInstance().requestText(63);
	}

	/**
	 * Makes one row per entry of text 61, holding text 61 in column 0, text 63 in column 1 and
	 * text 62 in column 2, so texts 62 and 63 need at least as many entries as 61. An empty text
	 * 61 yields an empty table, since the exit test runs before the first write.
	 */
	protected static final String[][] buildDescTable() {

		final String ret[] = SpriteBank.getInstance().getTexts(61);
		final String ret1[] = SpriteBank.getInstance().getTexts(63);
		final String ret2[] = SpriteBank.getInstance().getTexts(62);
		final String result[][] = new String[ret.length][3];
		int i = 0;
		do {
			if (i >= result.length) {
				return result;
			}
			result[i][GameData.firstSlot] = ret[i];
			result[i][GameData.secondSlot] = ret1[i];
			result[i][GameData.thirdSlot] = ret2[i];
			i++;
		} while (true);
	}

	/**
	 * Requests the two texts that buildNameTable reads.
	 */
	protected static final void requestNameTexts() {

		SpriteBank.getInstance().requestText(64);
		SpriteBank.getInstance().requestText(65);
	}

	/**
	 * Makes one row per entry of text 64 and pairs it with the entry of text 65 at the same index,
	 * so text 65 must be at least as long. requestNameTexts and a load must come first.
	 */
	protected static final String[][] buildNameTable() {

		final String ret[] = SpriteBank.getInstance().getTexts(64);
		final String ret1[] = SpriteBank.getInstance().getTexts(65);
		final String results[][] = new String[ret.length][2];
		int i = 0;
		do {
			if (i >= results.length) {
				return results;
			}
			results[i][GameData.firstSlot] = ret[i];
			results[i][GameData.secondSlot] = ret1[i];
			i++;
		} while (true);
	}

	/**
	 * True when column 5 of the unit's type row is 0: with the table above, types 0 to 13 give
	 * true and a type-16 unit gives false. A null unit throws NullPointerException.
	 */
	public static final boolean isUnitFree(BattleUnit unit) {

		if (0 == GameData.unitStats[unit.type][5]) {
			return true;
		}
		else {
			return false;
		}
	}

    static {

		kindIds = (new byte[] {
         0, 1, 2, 3, 4, 5, 6, 8, 15
        });
    	// Slot values follow statement order here, not field declaration order: firstSlot to
    	// nineteenthSlot get 0 to 18.
    	firstSlot = counter++;
		secondSlot = counter++;
		thirdSlot = counter++;
		fourthSlot = counter++;
		fifthSlot = counter++;
		sixthSlot = counter++;
		seventhSlot = counter++;
		eighthSlot = counter++;
		ninthSlot = counter++;
		tenthSlot = counter++;
		eleventhSlot = counter++;
		twelfthSlot = counter++;
		thirteenthSlot = counter++;
		fourteenthSlot = counter++;
		fifteenthSlot = counter++;
		sixteenthSlot = counter++;
		seventeenthSlot = counter++;
		eighteenthSlot = counter++;
		nineteenthSlot = counter++;
		// These two bare increments skip 19 and 20, so twentyFirstSlot is 21, and from here on
		// each slot equals its ordinal.
		counter++;
		counter++;
		twentyFirstSlot = counter++;
		twentySecondSlot = counter++;
		twentyThirdSlot = counter++;
		// Skips 24, so twentyFifthSlot is 25 and fortyNinthSlot ends at 49.
		counter++;
		twentyFifthSlot = counter++;
		twentySixthSlot = counter++;
		twentySeventhSlot = counter++;
		twentyEighthSlot = counter++;
		twentyNinthSlot = counter++;
		thirtiethSlot = counter++;
		thirtyFirstSlot = counter++;
		thirtySecondSlot = counter++;
		thirtyThirdSlot = counter++;
		thirtyFourthSlot = counter++;
		thirtyFifthSlot = counter++;
		thirtySixthSlot = counter++;
		thirtySeventhSlot = counter++;
		thirtyEighthSlot = counter++;
		thirtyNinthSlot = counter++;
		fortiethSlot = counter++;
		fortyFirstSlot = counter++;
		fortySecondSlot = counter++;
		fortyThirdSlot = counter++;
		fortyFourthSlot = counter++;
		fortyFifthSlot = counter++;
		fortySixthSlot = counter++;
		fortySeventhSlot = counter++;
		fortyEighthSlot = counter++;
		fortyNinthSlot = counter++;
	}

	/**
	 * Blank finals set only in the static initializer; they are not compile-time constants, so
	 * they cannot serve as switch case labels.
	 */
	public static final int firstSlot;
	public static final int secondSlot;
	public static final int thirdSlot;
	public static final int fourthSlot;
	public static final int fifthSlot;
	public static final int sixthSlot;
	public static final int seventhSlot;
	public static final int eighthSlot;
	public static final int ninthSlot;
	public static final int tenthSlot;
	public static final int eleventhSlot;
	public static final int twelfthSlot;
	public static final int thirteenthSlot;
	public static final int fourteenthSlot;
	public static final int fifteenthSlot;
	public static final int sixteenthSlot;
	public static final int seventeenthSlot;
	public static final int eighteenthSlot;
	public static final int nineteenthSlot;
	public static final int twentyFirstSlot;
	public static final int twentySecondSlot;
	public static final int twentyThirdSlot;
	public static final int twentyFifthSlot;
	public static final int twentySixthSlot;
	public static final int twentySeventhSlot;
	public static final int twentyEighthSlot;
	public static final int twentyNinthSlot;
	public static final int thirtiethSlot;
	public static final int thirtyFirstSlot;
	public static final int thirtySecondSlot;
	public static final int thirtyThirdSlot;
	public static final int thirtyFourthSlot;
	public static final int thirtyFifthSlot;
	public static final int thirtySixthSlot;
	public static final int thirtySeventhSlot;
	public static final int thirtyEighthSlot;
	public static final int thirtyNinthSlot;
	public static final int fortiethSlot;
	public static final int fortyFirstSlot;
	public static final int fortySecondSlot;
	public static final int fortyThirdSlot;
	public static final int fortyFourthSlot;
	public static final int fortyFifthSlot;
	public static final int fortySixthSlot;
	public static final int fortySeventhSlot;
	public static final int fortyEighthSlot;
	public static final int fortyNinthSlot;

	/**
	 * Indexes into labels (text 70). A list menu draws each icon's own label (MenuItem.labelFor),
	 * so the menu entries share its slots; the last entry is the one SpriteBank.getTexts appends.
	 */
	public static final int TEXT_MENU_PLAY = 0;
	public static final int TEXT_MENU_INFO = 2;
	/**
	 * TEXT_MENU_SOUND, TEXT_PAUSE_SOUND and TEXT_SOUND all name label 3.
	 */
	public static final int TEXT_MENU_SOUND = 3;
	public static final int TEXT_PAUSE_SOUND = 3;
	public static final int TEXT_SOUND = 3;
	public static final int TEXT_PRESS_KEY = 4;
	public static final int TEXT_MENU_OPTIONS = 5;
	public static final int TEXT_OVERWRITE_SAVE = 8;
	public static final int TEXT_NO_PROGRESS = 9;
	public static final int TEXT_SAVING = 10;
	public static final int TEXT_PAUSE_RESUME = 11;
	public static final int TEXT_PAUSE_RESTART = 12;
	public static final int TEXT_PAUSE_TARGET = 13;
	public static final int TEXT_RESTART_LEVEL = 14;
	public static final int TEXT_PAUSE_QUIT = 15;
	public static final int TEXT_QUIT_TO_MENU = 16;
	public static final int victoryText = 17;
	public static final int defeatText = 18;
	public static final int playerPhaseText = 19;
	public static final int enemyPhaseText = 20;
	public static final int turnText = 22;
	/**
	 * TEXT_LEVEL and levelPrefixText share label 25, while levelSuffixText shares 13 with
	 * TEXT_PAUSE_TARGET.
	 */
	public static final int TEXT_LEVEL = 25;
	public static final int levelPrefixText = 25;
	public static final int levelSuffixText = 13;
	public static final int TEXT_PAGE_HELP = 42;
	public static final int TEXT_EXIT_CONFIRM = 45;
	public static final int TEXT_PAGE_ABOUT = 46;
	/**
	 * Its text holds '*' where the MIDlet version goes.
	 */
	public static final int TEXT_VERSION = 49;
	public static final int TEXT_MENU_MORE_GAMES = 50;
}
