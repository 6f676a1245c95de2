package com.dalnoren.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.externalstorage.DocumentTreeProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * Stand-in for the phone, and the app's start: runs the app under Robolectric and prints what its
 * screens show. It also plays the system folder picker, answering the ACTION_OPEN_DOCUMENT_TREE
 * request with the tree URI of the folder given, which DocumentTreeProvider serves.
 * Run: mvn -B -q test -Dtest=Phone [-Dgame=DIR] [-Dlang=xx]
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void run() {
        String lang = System.getProperty("lang");
        if (lang != null) {
            RuntimeEnvironment.getApplication()
                    .getSharedPreferences("dalnoren", Context.MODE_PRIVATE)
                    .edit().putString("lang", lang).commit();
        }
        MainActivity main = start();
        System.out.println("Start: " + screen(main));
        String game = System.getProperty("game");
        if (game == null) return;
        play("After the pick", main, pick(main, new File(game)));
        main = start();
        play("Next start", main, shadowOf(main).getNextStartedActivity());
    }

    /** Launches the app as the phone's launcher does. */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void play(String when, MainActivity main, Intent next) {
        System.out.println(when + ": " + screen(main));
        if (next == null) return;
        System.out.println("Started: " + next.getComponent().getClassName());
        WebView web = game(next);
        System.out.println("WebView loads: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Android.pendingSaves() hands the page: "
                + ((GameActivity.SaveBridge) shadowOf(web).getJavascriptInterface("Android"))
                .pendingSaves());
    }

    private static String screen(MainActivity main) {
        return ((TextView) view(main, 0)).getText() + " | " + ((TextView) view(main, 1)).getText()
                + " | [" + ((TextView) view(main, 3)).getText()
                + (view(main, 3).isEnabled() ? "]" : "] (disabled)");
    }

    /** The setup screen's views: 0 title, 1 status, 2 progress bar, 3 pick button. */
    static View view(Activity main, int index) {
        ViewGroup content = main.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    /**
     * Clicks the pick button, answers the picker's request with dir, and runs the main looper
     * until the work fails or starts an activity, which it returns.
     */
    static Intent pick(MainActivity main, File dir) {
        Robolectric.setupContentProvider(DocumentTreeProvider.class, DocumentTreeProvider.AUTHORITY);
        view(main, 3).performClick();
        ShadowActivity shadow = shadowOf(main);
        Intent request = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .setData(DocumentTreeProvider.treeUri(dir))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        long end = System.currentTimeMillis() + 60_000;
        while (shadow.peekNextStartedActivity() == null && !view(main, 3).isEnabled()
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return shadow.getNextStartedActivity();
    }

    /** Starts GameActivity as next asks and returns its WebView. */
    static WebView game(Intent next) {
        Activity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
        return (WebView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }
}
