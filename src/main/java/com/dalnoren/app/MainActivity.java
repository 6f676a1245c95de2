/*
 * Runs a one-time setup that asks the user for a folder through the system document-tree picker.
 * It then checks that folder's package.json, www/data/System.json and www/js/rpg_core.js, and
 * copies www/ into app-private storage. Picking happens on the UI thread, which saves the tree URI
 * and hands the work to a single background thread. That thread validates, extracts, patches
 * index.html with three bundled scripts, copies recognised save files aside and writes a marker
 * file last. On later launches, onCreate sees the marker, refreshes the bundled scripts in place
 * and opens GameActivity straight away.
 */
package com.dalnoren.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * First-run setup: the user points us at the folder containing the game's
 * package.json. We verify it is the expected version, then extract the
 * game's www/ tree from that folder into app-private storage once. After
 * that the game runs with no file picking at all.
 */
public class MainActivity extends Activity {

    /** Only this version is supported. */
    static final String EXPECTED_VERSION_ID = "14145329";

    /** Marker file written after a successful extraction. */
    static final String VALIDATED_MARKER = ".validated";

    /** Where saves harvested from www/save/ are stashed. */
    static final String PENDING_SAVES_DIR = "pending_saves";

    /** Marker for saves that have been imported; removed when new saves are harvested. */
    static final String SAVES_IMPORTED_MARKER = ".saves_imported";

    /** Extracted game lives here in app-private storage. */
    static final String GAME_DIR = "game";

    /**
     * Request code passed to the picker; onActivityResult ignores any result that does not carry
     * it.
     */
    private static final int REQ_PICK_FOLDER = 42;

    private TextView statusView;
    private ProgressBar progressBar;
    private Button pickButton;

    /**
     * One worker thread, so extraction jobs run one after another and never overlap on the game
     * directory. The disabled pick button also stops a second job from being queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Apply the language stored in preferences, if any. Done before any UI
     * renders so everything uses the chosen locale.
     */
    static Context localize(Context base) {
        // The same "dalnoren" preferences also hold the picked tree URI.
        String lang = base.getSharedPreferences("dalnoren", MODE_PRIVATE)
                .getString("lang", null);
        // A missing or empty "lang" value leaves the context untouched, so the device locale
        // applies.
        if (lang == null || lang.isEmpty()) return base;
        Configuration conf = new Configuration(base.getResources().getConfiguration());
        // The stored value is used as a language code only, with no country or script part.
        conf.setLocale(new Locale(lang));
        return base.createConfigurationContext(conf);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped here, before onCreate, so every getString call in this activity
        // resolves against the chosen locale.
        super.attachBaseContext(localize(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels; at a display density of 2.0 this gives 48 px of padding.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.parseColor("#101014"));

        TextView title = new TextView(this);
        title.setText(getString(R.string.setup_title));
        title.setTextColor(Color.parseColor("#e8d9b0"));
        title.setTextSize(22);
        root.addView(title);

        statusView = new TextView(this);
        statusView.setTextColor(Color.parseColor("#c8c8d0"));
        statusView.setTextSize(14);
        statusView.setPadding(0, pad, 0, pad);
        // A height of 0 with weight 1 lets the status text take all vertical space the title, bar
        // and button leave free.
        root.addView(statusView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // No total is counted, so the bar runs without one while a folder is worked on.
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar);

        pickButton = new Button(this);
        pickButton.setText(getString(R.string.pick_folder));
        pickButton.setOnClickListener(v -> pickFolder());
        root.addView(pickButton);

        setContentView(root);

        // This marker is written only as the last step of a successful extraction, so its presence
        // means game/www is complete.
        File validated = new File(new File(getFilesDir(), GAME_DIR), VALIDATED_MARKER);
        if (validated.exists()) {
            statusView.setText(getString(R.string.already_extracted));
            // Re-apply the latest bundled shims so an APK update takes effect
            // even though the game is already extracted.
            refreshRuntime();
            // Skips the picker entirely; launchGame also finishes this activity.
            launchGame();
        } else {
            statusView.setText(getString(R.string.intro));
        }
    }

    private void pickFolder() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(i, REQ_PICK_FOLDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and empty results leave the screen as it is, with
        // the button still enabled.
        if (requestCode != REQ_PICK_FOLDER || resultCode != RESULT_OK || data == null) return;
        Uri tree = data.getData();
        if (tree == null) return;

        // Only the read/write grant bits from the returned intent are kept, because they are the
        // mode bits takePersistableUriPermission accepts.
        int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            getContentResolver().takePersistableUriPermission(tree, flags);
        } catch (SecurityException ignored) {
            // Provider may not support persistable grants. We extract in one
            // pass below, so the temporary grant is enough.
        }
        // Stores the picked tree as a string in the same preferences file that localize reads
        // from.
        getSharedPreferences("dalnoren", MODE_PRIVATE)
                .edit().putString("tree", tree.toString()).apply();

        // The picker stays disabled until the work fails or the game starts.
        pickButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // The tree URI is captured by the lambda; everything after this point runs off the UI
        // thread and must report back through setStatus or fail.
        executor.execute(() -> validateAndExtract(tree));
    }

    // ---- main flow (background thread) -------------------------------------

    private void validateAndExtract(Uri treeUri) {
        DocumentFile tree = DocumentFile.fromTreeUri(this, treeUri);
        // fromTreeUri can yield null or a non-directory when the provider cannot resolve the
        // grant.
        if (tree == null || !tree.isDirectory()) {
            fail(getString(R.string.err_open_folder));
            return;
        }
        setStatus(getString(R.string.validating));

        // --- Validate (the gate) -------------------------------------------
        DocumentFile pkg = tree.findFile("package.json");
        DocumentFile www = tree.findFile("www");
        if (pkg == null || www == null || !www.isDirectory()) {
            fail(getString(R.string.err_not_fh));
            return;
        }
        String pkgJson = readText(pkg);
        // Only checks that the text contains the entry path; the JSON is never parsed.
        if (pkgJson == null || !pkgJson.contains("www/index.html")) {
            fail(getString(R.string.err_bad_package));
            return;
        }

        // Returns null as soon as either www/data or the file inside it is missing.
        DocumentFile system = findPath(www, "data", "System.json");
        DocumentFile rpgCore = findPath(www, "js", "rpg_core.js");
        if (system == null || rpgCore == null) {
            fail(getString(R.string.err_missing_core));
            return;
        }
        String systemJson = readText(system);
        String coreJs = readText(rpgCore);

        // A plain substring test: the version id only has to appear somewhere in System.json.
        if (systemJson == null || !systemJson.contains(EXPECTED_VERSION_ID)) {
            fail(getString(R.string.err_version, EXPECTED_VERSION_ID));
            return;
        }
        if (coreJs == null || !coreJs.contains("rpg_core.js v1.6.0")) {
            fail(getString(R.string.err_not_mv));
            return;
        }

        setStatus(getString(R.string.valid_extracting, EXPECTED_VERSION_ID));
        // Keeps the screen awake during the long copy; fail clears this flag again.
        runOnUiThread(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        // --- Extract www/ --------------------------------------------------
        File gameDir = new File(getFilesDir(), GAME_DIR);
        // Wiping the old game directory also removes the previous marker. An extraction that stops
        // midway therefore leaves no marker, and the next launch shows the picker again.
        deleteRecursively(gameDir);
        File wwwOut = new File(gameDir, "www");
        // mkdirs returns false when the directory already exists, so isDirectory separates that
        // case from a real failure.
        if (!wwwOut.mkdirs() && !wwwOut.isDirectory()) {
            fail(getString(R.string.err_mkdir));
            return;
        }

        // Write the bundled runtime scripts into the extracted www/.
        try {
            // The bundled scripts are written before www/ is copied, so a same-named file in the
            // picked folder would overwrite them.
            writeBytes(new File(wwwOut, "shim-nw.js"), readAsset("shim-nw.js"));
        } catch (Exception e) {
            fail(getString(R.string.err_write, "shim-nw.js", String.valueOf(e)));
            return;
        }
        try {
            writeBytes(new File(wwwOut, "android-compat.js"), readAsset("android-compat.js"));
        } catch (Exception e) {
            fail(getString(R.string.err_write, "android-compat.js", String.valueOf(e)));
            return;
        }
        try {
            writeBytes(new File(wwwOut, "android-touch.js"), readAsset("android-touch.js"));
        } catch (Exception e) {
            fail(getString(R.string.err_write, "android-touch.js", String.valueOf(e)));
            return;
        }

        // A shared mutable array lets the recursive copyTree add to both totals without return
        // values.
        long[] counts = new long[]{0, 0}; // [files, bytes]
        for (DocumentFile child : www.listFiles()) {
            // The first child that fails to copy aborts the whole extraction, with no marker
            // written.
            if (!copyTree(child, wwwOut, counts)) {
                fail(getString(R.string.err_extract));
                return;
            }
        }

        // Patch the extracted index.html so the shim loads before pixi.js.
        File index = new File(wwwOut, "index.html");
        String html = readTextFile(index);
        // Skipped when shim-nw.js is already mentioned anywhere in the page, so repeating the
        // patch does not add a second tag.
        if (html == null || !html.contains("shim-nw.js")) {
            if (html == null || !html.contains(
                    "<script type=\"text/javascript\" src=\"js/libs/pixi.js\"></script>")) {
                fail(getString(R.string.err_index, "pixi.js"));
                return;
            }
            // String.replace changes every occurrence of the pixi.js tag, putting the shim tag
            // before each one.
            if (!writeTextFile(index, html.replace(
                    "<script type=\"text/javascript\" src=\"js/libs/pixi.js\"></script>",
                    "    <script type=\"text/javascript\" src=\"shim-nw.js\"></script>\n"
                            + "<script type=\"text/javascript\" src=\"js/libs/pixi.js\"></script>"))) {
                fail(getString(R.string.err_extract));
                return;
            }
        }
        // Inject both Android scripts right after main.js.
        html = readTextFile(index);
        // Only android-compat.js is tested; when it is absent, both Android scripts are added
        // together after main.js.
        if (html != null && !html.contains("android-compat.js")) {
            if (!html.contains("<script type=\"text/javascript\" src=\"js/main.js\"></script>")) {
                fail(getString(R.string.err_index, "main.js"));
                return;
            }
            if (!writeTextFile(index, html.replace(
                    "<script type=\"text/javascript\" src=\"js/main.js\"></script>",
                    "<script type=\"text/javascript\" src=\"js/main.js\"></script>\n"
                            + "    <script type=\"text/javascript\" src=\"android-compat.js\"></script>\n"
                            + "    <script type=\"text/javascript\" src=\"android-touch.js\"></script>"))) {
                fail(getString(R.string.err_extract));
                return;
            }
        }

        // --- Harvest save games --------------------------------------------
        // Save JSON lives in www/save/ within the same folder we just
        // extracted. Stash the recognised keys (global/config/fileN) in
        // pending_saves/.
        File pendingSaves = new File(getFilesDir(), PENDING_SAVES_DIR);
        // Clears saves from any earlier pick, so pending_saves only ever holds saves from the
        // current folder.
        deleteRecursively(pendingSaves);
        //noinspection ResultOfMethodCallIgnored
        pendingSaves.mkdirs();
        int savedCount = 0;
        DocumentFile saveDir = www.findFile("save");
        if (saveDir != null && saveDir.isDirectory()) {
            for (DocumentFile sf : saveDir.listFiles()) {
                String name = sf.getName();
                // matches() tests the whole name: "file3.rpgsave" passes, while "file9.rpgsave",
                // "file10.rpgsave" and "File1.rpgsave" are skipped.
                if (name == null || !name.matches("(global|config|file[1-8])\\.rpgsave")) continue;
                String json = readText(sf);
                // An unreadable save is silently skipped and does not stop setup.
                if (json == null) continue;
                // Strips the extension, so "global.rpgsave" is stored as pending_saves/global.
                if (!writeTextFile(new File(pendingSaves, name.substring(0, name.length() - ".rpgsave".length())), json)) {
                    fail(getString(R.string.err_extract));
                    return;
                }
                savedCount++;
            }
        }
        // New pending_saves means any previously-imported saves are stale.
        new File(getFilesDir(), GAME_DIR + "/" + SAVES_IMPORTED_MARKER).delete();

        // --- Done ----------------------------------------------------------
        File marker = new File(gameDir, VALIDATED_MARKER);
        // Written last, after copying, patching and save harvesting have all succeeded.
        writeTextFile(marker, EXPECTED_VERSION_ID);

        // The lambda needs an effectively final copy of the counter.
        final int finalSavedCount = savedCount;
        runOnUiThread(() -> {
            setStatus(getString(R.string.done_opening,
                    counts[0], counts[1] / (1024 * 1024), finalSavedCount));
            launchGame();
        });
    }

    /**
     * Recursively copies a document tree to a local dir, skipping js_copies/,
     * __MACOSX, .DS_Store, save/ and Photoshop .psd sources.
     */
    private boolean copyTree(DocumentFile node, File dest, long[] counts) {
        // A null name becomes "", which matches none of the skip rules below.
        String name = node.getName() == null ? "" : node.getName();
        if (name.equals("js_copies") || name.equals("__MACOSX") || name.equals(".DS_Store")) {
            return true;
        }
        // Saves are left out of the copy because the save harvest above handles them separately.
        if (name.equalsIgnoreCase("save")) {
            return true;
        }
        if (node.isDirectory()) {
            File sub = new File(dest, name);
            // Returns false only when the directory neither could be created nor already exists.
            if (!sub.mkdirs() && !sub.isDirectory()) return false;
            for (DocumentFile child : node.listFiles()) {
                if (!copyTree(child, sub, counts)) return false;
            }
            return true;
        }
        // Skip Photoshop sources.
        if (name.endsWith(".psd") || name.endsWith(".PSD")) {
            // Checks only all-lower and all-upper endings, so a mixed-case ".Psd" file is still
            // copied.
            return true;
        }
        File outFile = new File(dest, name);
        try (AssetFileDescriptor afd = getContentResolver()
                .openAssetFileDescriptor(node.getUri(), "r")) {
            // A null descriptor counts as a failure and aborts the extraction.
            if (afd == null) return false;
            try (InputStream in = afd.createInputStream();
                 OutputStream out = new FileOutputStream(outFile)) {
                byte[] buf = new byte[256 * 1024];
                int n;
                // Bytes are added to counts[1] as they stream, so the total includes partially
                // copied files.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    counts[1] += n;
                }
            }
            counts[0]++;
            // Reports every 200 files to limit UI traffic; at the 400th file with 3,145,728 bytes
            // it shows 400 files and 3 MB.
            if (counts[0] % 200 == 0) {
                long mb = counts[1] / (1024 * 1024);
                long count = counts[0];
                runOnUiThread(() -> setStatus(
                        getString(R.string.extracting_progress, count, mb)));
            }
            return true;
        } catch (Exception e) {
            // Any I/O or provider error is reported only as false; the cause is not kept.
            return false;
        }
    }

    // ---- helpers -----------------------------------------------------------

    private void setStatus(String s) { runOnUiThread(() -> statusView.setText(s)); }

    /**
     * Re-enables the picker so another folder can be chosen after any failure, and lets the
     * screen sleep again.
     */
    private void fail(String message) {
        // Posted to the UI thread because fail is called from the background worker.
        runOnUiThread(() -> {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            statusView.setText(getString(R.string.error_prefix, message));
            progressBar.setVisibility(View.GONE);
            pickButton.setEnabled(true);
        });
    }

    private void launchGame() {
        Intent i = new Intent(this, GameActivity.class);
        startActivity(i);
        // Finishing removes setup from the back stack, so Back from the game does not return here.
        finish();
    }

    /**
     * Overwrite the previously-extracted shim files in the existing game
     * directory with the current copies bundled in this APK, so installing a
     * newer APK takes effect without forcing a full re-extract. Also
     * re-patches index.html if the script tags for shim-nw.js,
     * android-compat.js or android-touch.js are missing.
     * No-op if the game hasn't been extracted yet or anything fails.
     */
    private void refreshRuntime() {
        // Any exception ends the refresh silently, which can leave some scripts updated and others
        // not.
        try {
            File www = new File(new File(getFilesDir(), GAME_DIR), "www");
            if (!www.isDirectory()) return;
            writeBytes(new File(www, "shim-nw.js"), readAsset("shim-nw.js"));
            writeBytes(new File(www, "android-compat.js"), readAsset("android-compat.js"));
            writeBytes(new File(www, "android-touch.js"), readAsset("android-touch.js"));
            File index = new File(www, "index.html");
            String html = readTextFile(index);
            if (html == null) return;
            boolean changed = false;
            // If the page has no plain pixi.js tag, the shim tag cannot be placed and is left out
            // without error.
            if (!html.contains("shim-nw.js")) {
                String old = "<script type=\"text/javascript\" src=\"js/libs/pixi.js\"></script>";
                if (html.contains(old)) {
                    html = html.replace(old,
                            "    <script type=\"text/javascript\" src=\"shim-nw.js\"></script>\n" + old);
                    changed = true;
                }
            }
            // Each Android script is added only if it is missing, so a page that already has
            // compat gets only the touch tag.
            if (!html.contains("android-compat.js") || !html.contains("android-touch.js")) {
                String oldMain = "<script type=\"text/javascript\" src=\"js/main.js\"></script>";
                if (html.contains(oldMain)) {
                    // Insert in order: compat before touch, both after main.js.
                    String replacement = oldMain;
                    if (!html.contains("android-compat.js")) {
                        replacement += "\n    <script type=\"text/javascript\" src=\"android-compat.js\"></script>";
                    }
                    if (!html.contains("android-touch.js")) {
                        replacement += "\n    <script type=\"text/javascript\" src=\"android-touch.js\"></script>";
                    }
                    html = html.replace(oldMain, replacement);
                    changed = true;
                }
            }
            // index.html is rewritten only when a tag was actually inserted.
            if (changed) writeTextFile(index, html);
        } catch (Exception ignored) { }
    }

    private DocumentFile findPath(DocumentFile root, String... parts) {
        DocumentFile cur = root;
        for (String p : parts) {
            // Stops at the first missing segment; findPath(www, "js", "rpg_core.js") returns null
            // when www has no js folder.
            if (cur == null) return null;
            cur = cur.findFile(p);
        }
        return cur;
    }

    private String readText(DocumentFile file) {
        // If the descriptor is null, the NullPointerException from createInputStream is caught and
        // null is returned, like any other read failure.
        try (AssetFileDescriptor afd = getContentResolver()
                .openAssetFileDescriptor(file.getUri(), "r");
             BufferedReader r = new BufferedReader(new InputStreamReader(
                     afd.createInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            int n;
            while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes the file as UTF-8 and returns null on any error, including a missing file.
     */
    static String readTextFile(File f) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            int n;
            while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false if the write failed.
     */
    static boolean writeTextFile(File f, String text) {
        // FileOutputStream truncates an existing file, so the new text fully replaces the old.
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike writeTextFile, this throws, so each caller chooses to abort or ignore.
     */
    private void writeBytes(File f, byte[] data) throws Exception {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /** Reads a raw file out of the APK's assets/ directory. */
    private byte[] readAsset(String name) throws Exception {
        // The whole asset is buffered in memory, which suits the small script files it is used
        // for.
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            return buf.toByteArray();
        }
    }

    private void deleteRecursively(File f) {
        // Children are removed first because File.delete cannot remove a non-empty directory.
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            // listFiles returns null on an I/O error; the final delete then simply fails.
            if (kids != null) {
                for (File k : kids) deleteRecursively(k);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }
}
