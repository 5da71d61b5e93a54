// The host's part, not the app's: starts the app in Robolectric as Android starts it (the launcher
// activity MainActivity), lets the loads end, prints what the first screen shows and saves a
// screenshot of it. Run by the README's start command; no test suite runs it.
package com.dalvetor.luxurybackgroundwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.dalvetor.luxurybackgroundwallpaper.tabs.Tab1;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppTest.startApp();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder shown = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            shown.append(tabs.getTabAt(i).isSelected() ? " [" : " ").append(tabs.getTabAt(i).getText()).append(tabs.getTabAt(i).isSelected() ? "]" : "");
        }
        shown.append("\nOpen tab's wallpapers: ").append(Arrays.toString(Tab1.name_array));
        View header = ((NavigationView) activity.findViewById(R.id.navigationView)).getHeaderView(0);
        shown.append("\nDrawer header: ").append(header == null ? "none" : ((ImageView) header.findViewById(R.id.sidebar_background)).getDrawable() != null ? "image loaded" : "no image");
        shown.append("\nLoading cover: ").append(activity.findViewById(R.id.cover_while_pending_work).getVisibility() == View.VISIBLE ? "shown" : "hidden");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shown.append("\nDialog: ").append(dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage() : "none");
        System.out.println("\n" + shown);

        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View box = dialog.getWindow().getDecorView();
            box.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
            box.layout(0, 0, box.getMeasuredWidth(), box.getMeasuredHeight());
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - box.getWidth()) / 2f, (root.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
