package puzzles.engine.utils;

import com.zentenia.util.SettingsHelper;

/**
 * The same settings as SettingsHelper, under the name the puzzle screens use.
 */
public class Settings extends SettingsHelper {
}
