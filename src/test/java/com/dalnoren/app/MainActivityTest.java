/*
 * Drives MainActivity through Phone on fixture folders written to disk. It covers a full pick of a
 * valid game, each validation failure with its own message, a later start over an already
 * validated copy, and a stored language. The game and write helpers build the folders, and status
 * and asset read back what the screen and the bundled scripts hold.
 */
package com.dalnoren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * PIXI and MAIN are the two script tags that the index check requires, and SCRIPTS formats a
     * tag for a given script path.
     */
    static final String PIXI = "<script type=\"text/javascript\" src=\"js/libs/pixi.js\"></script>";
    static final String MAIN = "<script type=\"text/javascript\" src=\"js/main.js\"></script>";
    static final String SCRIPTS = "<script type=\"text/javascript\" src=\"%s\"></script>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a game folder that passes every check, with one save. */
    static File game(File dir) {
        write(dir, "package.json", "{\"main\": \"www/index.html\"}");
        write(dir, "www/index.html", PIXI + "\n" + MAIN + "\n");
        // Reusing EXPECTED_VERSION_ID keeps the version check passing whatever value it holds.
        write(dir, "www/data/System.json", "{\"versionId\":" + MainActivity.EXPECTED_VERSION_ID + "}");
        write(dir, "www/js/rpg_core.js", "// rpg_core.js v1.6.0");
        write(dir, "www/save/global.rpgsave", "g");
        return dir;
    }

    /**
     * Parent folders are created first, so nested paths such as www/save/global.rpgsave can be
     * written in one call.
     */
    static void write(File dir, String path, String text) {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        MainActivity.writeTextFile(f, text);
    }

    /**
     * View 1 is the status line of the setup screen.
     */
    private static String status(MainActivity main) {
        return ((TextView) Phone.view(main, 1)).getText().toString();
    }

    private static String asset(String name) throws Exception {
        return new String(RuntimeEnvironment.getApplication().getAssets().open(name).readAllBytes(),
                StandardCharsets.UTF_8);
    }

    @Test
    public void pickCopiesTheGameKeepsItsSavesAndStartsIt() throws Exception {
        File dir = game(tmp.getRoot());
        // None of these paths may appear in the copy, and that includes the save folder, whose
        // files go to pending_saves instead.
        String[] skipped = {"js_copies/a.js", "__MACOSX/a", ".DS_Store", "img/Save/a.png",
                "img/a.psd", "img/b.PSD", "save/file1.rpgsave"};
        for (String path : skipped) write(dir, "www/" + path, "x");
        write(dir, "www/img/a.png", "png");
        // Of these saves, pending_saves keeps only config, file1, file8 and global; file9 and
        // global.json get no entry.
        for (String save : new String[]{"config", "file8", "file9", "File1", "global.json"}) {
            write(dir, "www/save/" + save + ".rpgsave", save);
        }
        MainActivity main = Phone.start();

        Intent next = Phone.pick(main, dir);

        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(main.getString(R.string.done_opening, 4, 0, 4), status(main));
        // After a success the picker stays disabled and the progress bar stays visible and
        // indeterminate while the game starts.
        assertFalse(Phone.view(main, 3).isEnabled());
        ProgressBar bar = (ProgressBar) Phone.view(main, 2);
        assertTrue(bar.getVisibility() == View.VISIBLE && bar.isIndeterminate());
        File www = new File(main.getFilesDir(), "game/www");
        assertEquals("png", MainActivity.readTextFile(new File(www, "img/a.png")));
        for (String path : skipped) assertFalse(path, new File(www, path).exists());
        for (String script : new String[]{"shim-nw.js", "android-compat.js", "android-touch.js"}) {
            assertEquals(asset(script), MainActivity.readTextFile(new File(www, script)));
        }
        // The shim-nw.js tag goes before the pixi line, and the compat and touch tags follow the
        // main.js line, each indented four spaces and ending in a newline.
        assertEquals("    " + String.format(SCRIPTS, "shim-nw.js") + "\n" + PIXI + "\n" + MAIN
                        + "\n    " + String.format(SCRIPTS, "android-compat.js")
                        + "\n    " + String.format(SCRIPTS, "android-touch.js") + "\n",
                MainActivity.readTextFile(new File(www, "index.html")));
        String[] saves = new File(main.getFilesDir(), "pending_saves").list();
        Arrays.sort(saves);
        assertArrayEquals(new String[]{"config", "file1", "file8", "global"}, saves);
        assertEquals("file8", MainActivity.readTextFile(new File(main.getFilesDir(), "pending_saves/file8")));
        // The .validated marker records the version id that passed.
        assertEquals(MainActivity.EXPECTED_VERSION_ID,
                MainActivity.readTextFile(new File(www.getParentFile(), ".validated")));
    }

    @Test
    public void eachFailedCheckShowsItsOwnMessageAndFreesThePicker() throws Exception {
        MainActivity main = Phone.start();
        // Each row gives a path, its new text (or null to delete it) and the message expected for
        // that failure.
        String[][] cases = {
                {"package.json", null, main.getString(R.string.err_not_fh)},
                {"package.json", "{}", main.getString(R.string.err_bad_package)},
                {"www/data/System.json", null, main.getString(R.string.err_missing_core)},
                {"www/data/System.json", "{\"versionId\":1}",
                        main.getString(R.string.err_version, MainActivity.EXPECTED_VERSION_ID)},
                {"www/js/rpg_core.js", "// rpg_core.js v1.5.0", main.getString(R.string.err_not_mv)},
                {"www/index.html", MAIN, main.getString(R.string.err_index, "pixi.js")},
                {"www/index.html", PIXI, main.getString(R.string.err_index, "main.js")},
        };
        for (String[] broken : cases) {
            // A fresh folder for each row means only that row's check fails.
            File dir = game(tmp.newFolder());
            if (broken[1] == null) new File(dir, broken[0]).delete();
            else write(dir, broken[0], broken[1]);

            // A null result means pick stopped because the button was enabled again, not because
            // an activity started.
            assertNull(Phone.pick(main, dir));

            assertEquals(main.getString(R.string.error_prefix, broken[2]), status(main));
            assertTrue(Phone.view(main, 3).isEnabled());
            assertEquals(View.GONE, Phone.view(main, 2).getVisibility());
        }
        // A folder that does not exist fails before any check runs, with the open-folder message.
        assertNull(Phone.pick(main, new File(tmp.getRoot(), "missing")));
        assertEquals(main.getString(R.string.error_prefix, main.getString(R.string.err_open_folder)),
                status(main));
    }

    @Test
    public void laterStartRewritesTheScriptsAddsMissingTagsAndStartsTheGame() throws Exception {
        // This writes straight into the app's files folder before any start, as if an earlier run
        // had already extracted and validated the game.
        File www = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game/www");
        // The page has shim-nw and compat tags but no android-touch tag, and no newlines between
        // tags.
        String page = String.format(SCRIPTS, "shim-nw.js") + PIXI + MAIN
                + String.format(SCRIPTS, "android-compat.js");
        write(www, "index.html", page);
        write(www, "shim-nw.js", "old");
        // An empty .validated file is enough for the start to skip the picker.
        write(www.getParentFile(), ".validated", "");

        MainActivity main = Phone.start();

        assertEquals(main.getString(R.string.already_extracted), status(main));
        assertEquals(asset("shim-nw.js"), MainActivity.readTextFile(new File(www, "shim-nw.js")));
        // Only the missing touch tag is added, after MAIN, and the existing tags are not
        // duplicated.
        assertEquals(page.replace(MAIN, MAIN + "\n    " + String.format(SCRIPTS, "android-touch.js")),
                MainActivity.readTextFile(new File(www, "index.html")));
        assertEquals(GameActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedLanguageIsApplied() {
        // MainActivity reads the lang key from the dalnoren preferences when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("dalnoren", Context.MODE_PRIVATE)
                .edit().putString("lang", "fr").commit();

        assertEquals("fr", Phone.start().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
