package com.dalnoren.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the extracted game: files/game/www/index.html in a WebView filling the screen.
 */
public class GameActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MainActivity.localize(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The game reads its data/*.json with XHR from file:// URLs.
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        web.addJavascriptInterface(new SaveBridge(), "Android");
        setContentView(web);

        File www = new File(new File(getFilesDir(), MainActivity.GAME_DIR), "www");
        web.loadUrl(Uri.fromFile(new File(www, "index.html")).toString());
    }

    /** Read by shim-nw.js, which puts the saves into the game's localStorage. */
    class SaveBridge {
        /**
         * The pending saves as a JSON object, file name to file text, once after each harvest;
         * then "{}" until MainActivity harvests again and deletes the marker.
         */
        @JavascriptInterface
        public String pendingSaves() {
            File marker = new File(new File(getFilesDir(), MainActivity.GAME_DIR),
                    MainActivity.SAVES_IMPORTED_MARKER);
            Map<String, String> saves = new HashMap<>();
            if (!marker.exists()) {
                File[] files = new File(getFilesDir(), MainActivity.PENDING_SAVES_DIR).listFiles();
                if (files != null) {
                    for (File f : files) {
                        String text = MainActivity.readTextFile(f);
                        if (text != null) saves.put(f.getName(), text);
                    }
                }
                MainActivity.writeTextFile(marker, "");
            }
            return new JSONObject(saves).toString();
        }
    }
}
