/*
 * Launches the app the way the launcher would and records each screen it reaches. With native
 * graphics mode, views really draw into bitmaps. The launcher activity is built first, and the
 * activity it hands off to is built next. show then reports every stage: it walks the visible view
 * tree through printTexts and renders PNGs through save. The first-run loop answers at most two
 * dialogs, idling the main looper after each tap so posted work and the next dialog appear before
 * the next capture.
 */
package com.evtero.finance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as the launcher does and follows it to the screen it opens; prints that screen's
 * visible texts and saves screenshots under target/screenshots. On a fresh install it answers the
 * first-run currency picker and the help offer, then shows the home screen.
 * Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The launch intent comes from the package manager, so the test follows whichever activity
        // the package declares for launching.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start and resume; the test expects this first
        // activity to start another one at once, which getNextStartedActivity then returns.
        Activity start = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Idling the main looper runs the work posted during startup before anything is printed or
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        show(screen, "start");
        // First run: the currency picker, then the offer of the help tour.
        for (int i = 0; i < 2 && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(); i++) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The first dialog gets its positive button and the second its negative one; "step1"
            // and "step2" capture the screen after each tap.
            View button = dialog.getButton(i == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
            System.out.println("[tap] " + ((TextView) button).getText());
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            show(screen, "step" + (i + 1));
        }
    }

    /**
     * A dialog has its own window and decor view, outside the activity's tree, so it is printed
     * and saved separately under the "-dialog" name.
     */
    private static void show(Activity activity, String name) throws IOException {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + name + ")");
        View root = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        printTexts(root);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The activity is drawn at exactly 1080 by 1920. The dialog gets an AT_MOST height, so its
        // image is only as tall as its content.
        save(root, name, View.MeasureSpec.EXACTLY);
        if (dialog != null && dialog.isShowing()) save(dialog.getWindow().getDecorView(), name + "-dialog", View.MeasureSpec.AT_MOST);
    }

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped together with all its children, and
     * a TextView with empty text prints nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void save(View root, String name, int heightMode) throws IOException {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, heightMode));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // Math.max(1, ...) keeps the height above zero, because createBitmap rejects a zero
        // height, which a dialog measured with AT_MOST could report.
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs creates the folder on first use,
        // and a PNG with the same name is overwritten.
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  [screenshot] " + file);
    }
}
