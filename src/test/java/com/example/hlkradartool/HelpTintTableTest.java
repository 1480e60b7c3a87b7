/*
 * Robolectric tests in native graphics mode, so drawables paint real pixels, covering three
 * separate areas: the help list opening PDF viewers, seek bars tinting their images, and the
 * SQLite device table behind DeviceInfoDao. Activities are built directly with Robolectric, and
 * Harness.fresh() resets the app's statics before each test.
 */
package com.example.hlkradartool;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.hlkradartool.activity.HelperInfoActivity;
import com.example.hlkradartool.activity.NewInterActivity;
import com.example.hlkradartool.activity.ShowPDFActivity;
import com.example.hlkradartool.dao.DeviceInfoCache;
import com.example.hlkradartool.dao.DeviceInfoDao;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** Help documents, colour tint screen, device table. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTintTableTest {

    @Before
    public void fresh() {
        Harness.fresh();
    }

    @Test
    public void helpListOpensEachDocument() {
        Context app = RuntimeEnvironment.getApplication();
        // as the device list's help entry starts it
        HelperInfoActivity help = Robolectric.buildActivity(HelperInfoActivity.class, new Intent(app, HelperInfoActivity.class)).setup().visible().get();
        RecyclerView rv = help.findViewById(R.id.rvVersionInfo);
        String[] titles = {help.getString(R.string.chuankou_tongxun_xieyi), help.getString(R.string.shoushi_shibie_shuomingshu)};
        assertEquals(2, rv.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(titles[i], ((TextView) rv.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
            rv.getChildAt(i).performClick();
            // help was not built through the harness, so next() has no controller to pause for it
            // and only builds the viewer from the recorded intent.
            ShowPDFActivity pdf = (ShowPDFActivity) Harness.next(help);
            assertEquals(titles[i], ((TextView) pdf.findViewById(R.id.tvTitle)).getText().toString());
            // the viewer copies the asset out (a missing one logs FileNotFoundException), then pdfium's
            // absent native code ends the load, only logged
            PDFView view = pdf.findViewById(R.id.pdf1);
            Harness.idleUntil(view::isRecycled, 5000);
            // Entry i matches document i only if each load logs exactly one PDFView entry.
            assertEquals(UnsatisfiedLinkError.class, ShadowLog.getLogsForTag("PDFView").get(i).throwable.getClass());
            // Since help was never marked paused, closing the viewer resumes nothing.
            Harness.close(pdf);
        }
    }

    @Test
    public void seekBarsTintTheirImages() {
        Context app = RuntimeEnvironment.getApplication();
        NewInterActivity a = Robolectric.buildActivity(NewInterActivity.class, new Intent(app, NewInterActivity.class)).setup().get();
        int[] bars = {R.id.seekBar1, R.id.seekBar2, R.id.seekBar3}, imgs = {R.id.img1, R.id.img2, R.id.img3};
        // Each bar goes through all three progress values in turn, so every setProgress must tint
        // the image again. The colours are compared as hex strings so that a failure shows
        // readable values.
        int[][] expected = {{50, 0xFF880000}, {100, 0xFFFF0000}, {0, 0xFF110000}};
        for (int i = 0; i < 3; i++) {
            for (int[] e : expected) {
                ((SeekBar) a.findViewById(bars[i])).setProgress(e[0]);
                // No idle happens between setProgress and the read, so the tint must be applied
                // synchronously in the progress callback.
                assertEquals(Integer.toHexString(e[1]), Integer.toHexString(centrePixel(((ImageView) a.findViewById(imgs[i])).getDrawable())));
            }
        }
    }

    /**
     * Draws the drawable into a 48×48 ARGB_8888 bitmap and reads the pixel at (24, 24); this gives
     * real colours only under the native graphics mode.
     */
    private static int centrePixel(Drawable d) {
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 48, 48);
        d.draw(new Canvas(b));
        return b.getPixel(24, 24);
    }

    @Test
    public void deviceTableKeepsRowsById() {
        Context ctx = RuntimeEnvironment.getApplication();
        DeviceInfoDao dao = new DeviceInfoDao(ctx);
        dao.insertSingleData(new DeviceInfoCache("AA:BB", "HLK-LD2410B_1A2B", "Hall"));
        dao.insertSingleData(new DeviceInfoCache("CC:DD", "HLK-LD2412_3C4D", "Door"));
        // A second DAO on the same database must keep the two inserted rows.
        dao = new DeviceInfoDao(ctx); // table exists now: created only once, rows kept
        DeviceInfoCache renamed = new DeviceInfoCache("AA:BB", "HLK-LD2410B_1A2B", "Kitchen");
        // Id 1 is the first inserted row, as the rows string below confirms ("1|AA:BB").
        renamed.setId(1);
        assertEquals(1, dao.updateData(renamed));
        assertEquals("1|AA:BB|Kitchen;2|CC:DD|Door;", rows(ctx));
        assertEquals(1, dao.deleteData(renamed));
        // Row 1 was already removed by deleteData, so deleting it by id string affects 0 rows,
        // while "2" affects 1.
        assertEquals(0, dao.deleteDeviceData("1"));
        assertEquals(1, dao.deleteDeviceData("2"));
        assertEquals("", rows(ctx));
        dao.closeDb();
    }

    private static String rows(Context ctx) {
        // Reads the database file directly, bypassing the DAO, and lists ID|deviceMAC|newName rows
        // in id order; an empty table gives "".
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getFilesDir() + "/HLK_RADAR.db", null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder s = new StringBuilder();
        try (Cursor c = db.rawQuery("SELECT ID, deviceMAC, newName FROM DeviceInfo ORDER BY ID", null)) {
            while (c.moveToNext()) s.append(c.getInt(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2)).append(';');
        }
        db.close();
        return s.toString();
    }
}
