/*
 * Start launcher (the host's part, not a test): runs DemoApplication and FirstActivity in Robolectric
 * with the simulated radar modules advertising and the firmware server up, agrees to the first-run
 * policy, waits for the scan, prints the texts on screen and saves target/screens/<Screen>.png.
 * -Ddevice=<name prefix> taps that module to reach its screen the same way, and shows that too:
 *   mvn -o -q test -Dtest=Start -Ddevice=HLK-LD2412
 */
package com.example.hlkradartool.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.example.hlkradartool.Harness;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws IOException {
        show(Harness.startToList());
        String device = System.getProperty("device", "");
        if (!device.isEmpty()) {
            Activity screen = Harness.openDevice(device);
            Harness.idle(2000);
            show(screen);
        }
    }

    private static void show(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name);
        for (String text : Harness.texts(activity)) System.out.println("   " + text);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   -> " + new File(dir, name + ".png").getPath());
    }
}
