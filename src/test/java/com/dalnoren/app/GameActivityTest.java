/*
 * Checks GameActivity under Robolectric after Phone picks a valid game folder: its WebView loads
 * the copied index.html, and the Android bridge hands each harvest of saves to the page once. The
 * .saves_imported marker file ties the two together, since pendingSaves creates it after reading
 * and a new pick deletes it.
 */
package com.dalnoren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsTheExtractedIndex() {
        MainActivity main = Phone.start();

        WebView web = Phone.game(Phone.pick(main, MainActivityTest.game(tmp.getRoot())));

        assertEquals(Uri.fromFile(new File(main.getFilesDir(), "game/www/index.html")).toString(),
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void handsEachHarvestOfSavesToThePageOnce() throws Exception {
        MainActivity first = Phone.start();
        // A second MainActivity is started here because a successful pick leaves the first one's
        // pick button disabled, so the later re-pick needs a fresh screen.
        MainActivity second = Phone.start();
        File dir = MainActivityTest.game(tmp.getRoot());
        MainActivityTest.write(dir, "www/save/file1.rpgsave", "one");
        File marker = new File(first.getFilesDir(), "game/.saves_imported");
        WebView web = Phone.game(Phone.pick(first, dir));
        GameActivity.SaveBridge android =
                (GameActivity.SaveBridge) shadowOf(web).getJavascriptInterface("Android");

        JSONObject saves = new JSONObject(android.pendingSaves());

        // Two entries: global from the game fixture and file1 written above, keyed by file name
        // without the .rpgsave ending.
        assertEquals(2, saves.length());
        assertEquals("g", saves.getString("global"));
        assertEquals("one", saves.getString("file1"));
        assertTrue(marker.exists());
        // The marker now exists, so the bridge reads nothing and returns an empty object.
        assertEquals("{}", android.pendingSaves());

        MainActivityTest.write(dir, "www/save/file1.rpgsave", "two");
        Phone.pick(second, dir);
        // Re-picking harvests the saves again and deletes the marker, so the same bridge reads the
        // new text on its next call.
        assertFalse(marker.exists());
        assertEquals("two", new JSONObject(android.pendingSaves()).getString("file1"));
    }
}
