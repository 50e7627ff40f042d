/*
 * Tests the admin settings pager that ActivityMain shows when UtilsNfcDataHolder already holds a
 * configuration, as it would after a tag read, with no tag involved. setUp zeroes all 128 blocks
 * and writes specific bytes straight into the static holder. It also clears the modified and
 * highlight flags and marks a POWER tag as held, neither reading nor writing. Each test launches
 * the activity, switches ViewPager tabs and drives row widgets by hand: plus and minus buttons,
 * spinners, reset and info buttons. It then checks both the text the page adapters render and the
 * bytes they write back into the holder. Several tests change the equipment or blocks and launch
 * again, so that the pages are rebuilt from the new data.
 */
package ixdatix.aerf.eu.aerfsetapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings pager: from ActivityMain (technology "nfc") holding a POWER
 * configuration in UtilsNfcDataHolder, as after a read, through the pages' own adapters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SettingsPagerTest {
    /**
     * Application context, used to compare strings shown on screen with resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch(); each relaunch replaces it.
     */
    private ActivityMain activity;

    @Before
    public void setUp() {
        AppHost.setUpPhone();
        AppHost.signIn("installer@example.com", "nfc");

        // A POWER configuration: t1 2m30s, t2 45s, t3 1m, t4 8/4 s; A1/A2 = 1/1; limit 1000,
        // partial 25, total 300 manoeuvres; produced 03/2022, software 1.2
        UtilsNfcDataHolder.setIsWritingPossibleData(true);
        // Every block is zeroed first, so bytes left by an earlier test cannot show up in these
        // pages.
        for (int i = 0; i < 128; i++) UtilsNfcDataHolder.setBlock(new byte[4], i);
        hold(8, 2, 30, 0, 45);
        hold(9, 1, 0, 8, 4);
        hold(10, 8, 0, 0, 0);
        hold(12, 0x11, 0, 0, 0);
        // The limit is the three big-endian bytes 16[0..2]: 0x00 0x03 0xE8 = 1000. The partial
        // count continues in 16[3], 17[0] and 17[1] = 0, 0, 25. The total continues in 17[2],
        // 17[3] and 18[0] = 0, 1, 0x2C = 256 + 44 = 300. These are the same triples the tests read
        // back with getIntFrom4ByteArray.
        hold(16, 0x00, 0x03, 0xE8, 0);
        hold(17, 0, 25, 0, 1);
        hold(18, 0x2C, 0, 0, 0);
        hold(20, 0x35, 0, 0x12, 0);
        UtilsNfcDataHolder.setIsWritingPossibleData(false);
        // Clearing the modified and highlight flags means any flag a test sees set was set by its
        // own edit.
        UtilsNfcDataHolder.setAllBlocksModificats(false);
        UtilsNfcDataHolder.setAllTempsIsSliderColoredFalse();
        UtilsNfcDataHolder.setAllFuncionsIsSpinnerColoredFalse();
        UtilsNfcDataHolder.setAllMantenimentIsSpinnerColoredFalse();
        UtilsNfcDataHolder.setEquip("POWER");
        // A held tag with neither reading nor writing armed makes ActivityMain open on the pager
        // rather than the read/write screen.
        UtilsNfcDataHolder.setIsTag(true);
        UtilsNfcDataHolder.setIsReading(false);
        UtilsNfcDataHolder.setIsWriting(false);
    }

    private static void hold(int block, int... bytes) {
        // Packs four ints into a block; values above 127 wrap to negative bytes, as the tag would
        // hold them.
        UtilsNfcDataHolder.setBlock(new byte[] {(byte) bytes[0], (byte) bytes[1], (byte) bytes[2], (byte) bytes[3]}, block);
    }

    private void launch() {
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Idling lets the pager fragment and its first pages attach before the test looks for
        // them.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens a tab of the pager and returns its list. */
    private RecyclerView page(int tab, int listId) {
        ((ViewPager) activity.findViewById(R.id.viewPagerAdmin)).setCurrentItem(tab, false);
        // The page is switched without animation, and idling attaches that page's fragment and
        // list before findViewById.
        idle();
        return activity.findViewById(listId);
    }

    private View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out; the very
        // tall screen in @Config keeps even row 16 of the times list bound.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger on the spinner, then the choice. */
    private void choose(View row, int choice) {
        Spinner spinner = row.findViewById(R.id.spinner);
        long now = SystemClock.uptimeMillis();
        // A DOWN followed by CANCEL reaches the spinner's touch handling without a click, so no
        // popup opens; only then is the choice set, so that it follows a touch as a user's would.
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        spinner.setSelection(choice);
        idle();
    }

    private void click(View row, int id) {
        row.findViewById(id).performClick();
        idle();
    }

    @Test
    public void pagerShowsTheHeldConfigurationPageByPage() {
        launch();
        assertTrue(screen() instanceof FragmentAdminViewPager);
        assertEquals("POWER", activity.getSupportActionBar().getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabLayoutAdmin);
        // Seven tabs, with the error list as the last one, at index 6.
        assertEquals(7, tabs.getTabCount());
        assertEquals(app.getString(R.string.admin_tab_errors), tabs.getTabAt(6).getText().toString());

        RecyclerView temps = page(0, R.id.recyclerViewTemps);
        // t1 is read from block 8 bytes 0 and 1, minutes then seconds: 2 and 30.
        assertEquals("2m 30s", text(row(temps, 0), R.id.textViewTemps));
        // t4 counts quarter seconds: block 9 byte 2 = 8 gives 8 / 4 = 2.0 s.
        assertEquals("2.0s", text(row(temps, 3), R.id.textViewTemps));

        RecyclerView funcions = page(1, R.id.recyclerViewFuncions);
        assertEquals(16, funcions.getAdapter().getItemCount());
        // A2 is the low part of block 12 byte 0 = 0x11, so its spinner shows position 1.
        assertEquals(1, ((Spinner) row(funcions, 1).findViewById(R.id.spinner)).getSelectedItemPosition());

        RecyclerView manteniment = page(5, R.id.recyclerViewManteniment);
        // The maintenance rows read the three-byte counters laid out in setUp: limit 1000, partial
        // 25, total 300.
        assertEquals("1000", text(row(manteniment, 0), R.id.textViewTemps));
        assertEquals("25", text(row(manteniment, 1), R.id.textViewContadorResetNumber));
        assertEquals("300", text(row(manteniment, 2), R.id.textViewContadorNumber));
        assertEquals("03/2022", text(row(manteniment, 4), R.id.textViewContadorNumber));
        assertEquals("1.2", text(row(manteniment, 6), R.id.textViewContadorNumber));
        // Row 5's text is not asserted; it is kept to show that FRX equipment displays the same
        // value two rows further down.
        String d2 = text(row(manteniment, 5), R.id.textViewContadorNumber);

        assertEquals(16, page(6, R.id.recyclerViewErrors).getAdapter().getItemCount());

        // FRX equipment shows C5/C6 before D1-D3, read from the same block 20
        UtilsNfcDataHolder.setEquip("POWER VAR FRX");
        // Relaunching rebuilds the pages from the held data with the new equipment name.
        launch();
        manteniment = page(5, R.id.recyclerViewManteniment);
        // On FRX the production date, the saved row and the software version each move down two
        // rows, with C5 and C6 placed before them.
        assertEquals("03/2022", text(row(manteniment, 6), R.id.textViewContadorNumber));
        assertEquals(d2, text(row(manteniment, 7), R.id.textViewContadorNumber));
        assertEquals("1.2", text(row(manteniment, 8), R.id.textViewContadorNumber));
    }

    @Test
    public void editsChangeTheHeldBlocksAndHighlightTheRow() {
        launch();
        View t1 = row(page(0, R.id.recyclerViewTemps), 0);
        // One press adds one second: block 8 byte 1 goes from 30 to 31, the block is marked
        // modified and the row is highlighted.
        click(t1, R.id.buttonAdd);
        assertEquals("2m 31s", text(t1, R.id.textViewTemps));
        assertEquals(31, UtilsNfcDataHolder.getBlock(8)[1]);
        assertTrue(UtilsNfcDataHolder.getArrayBlocksModificats(8));
        assertTrue(UtilsNfcDataHolder.getTempsIsSliderColored(0));

        click(t1, R.id.imageButtonMoreInfoTemps);
        assertEquals(app.getString(R.string.t1_more_info),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Choosing 0 for A1 clears the high nibble of block 12 byte 0: 0x11 becomes 0x01, while
        // A2's low part is kept.
        choose(row(page(1, R.id.recyclerViewFuncions), 0), 0);
        assertEquals(0x01, UtilsNfcDataHolder.getBlock(12)[0]);
        assertTrue(UtilsNfcDataHolder.getFuncionsIsSpinnerColored(0));
        // Only the edited row is highlighted.
        assertFalse(UtilsNfcDataHolder.getFuncionsIsSpinnerColored(1));
    }

    @Test
    public void mantenimentLimitStepsByTenAndResetAddsThePartialToTheTotal() {
        launch();
        RecyclerView manteniment = page(5, R.id.recyclerViewManteniment);
        View limit = row(manteniment, 0);
        // The limit seek bar tops out at 99900, the same upper bound getPossibleDataInt applies in
        // NfcTest.
        assertEquals(99900, ((SeekBar) limit.findViewById(R.id.seekBarTemps)).getMax());
        // The limit moves in steps of ten: 1000 + 10 = 1010, written back into 16[0..2].
        click(limit, R.id.buttonAdd);
        assertEquals(1010, UtilsNfcDataHolder.getIntFrom4ByteArray(16, 0, 16, 1, 16, 2));
        click(limit, R.id.buttonSub);
        click(limit, R.id.buttonSub);
        // Two presses down from 1010 give 990, both on screen and in the held bytes.
        assertEquals("990", text(limit, R.id.textViewTemps));
        assertEquals(990, UtilsNfcDataHolder.getIntFrom4ByteArray(16, 0, 16, 1, 16, 2));

        click(row(manteniment, 1), R.id.buttonReset);
        // The reset asks for confirmation; the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, UtilsNfcDataHolder.getIntFrom4ByteArray(16, 3, 17, 0, 17, 1));
        // The partial is cleared and added to the total: 300 + 25 = 325.
        assertEquals(325, UtilsNfcDataHolder.getIntFrom4ByteArray(17, 2, 17, 3, 18, 0));
        // Resetting arms writing and switches to the read/write screen, so the new counts go to
        // the tag on its next approach.
        assertTrue(UtilsNfcDataHolder.getIsWriting());
        assertTrue(screen() instanceof FragmentReadWriteMode);
    }

    @Test
    public void readAndWriteArmTheTagAndCancelReturnsToThePager() {
        launch();
        // With the NFC technology, the initialise and connect buttons stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.buttonInicialitzar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonConnect).getVisibility());

        activity.findViewById(R.id.buttonRead).performClick();
        idle();
        assertTrue(screen() instanceof FragmentReadWriteMode);
        assertTrue(UtilsNfcDataHolder.getIsReading());
        assertEquals(app.getString(R.string.approach_to_the_tag_to_read),
                ((TextView) activity.findViewById(R.id.textViewReadWrite)).getText().toString());
        // Cancelling returns to the pager and disarms reading.
        activity.findViewById(R.id.floatingActionButtonCancel).performClick();
        idle();
        assertTrue(screen() instanceof FragmentAdminViewPager);
        assertFalse(UtilsNfcDataHolder.getIsReading());

        activity.findViewById(R.id.buttonWrite).performClick();
        idle();
        assertTrue(UtilsNfcDataHolder.getIsWriting());
        assertEquals(app.getString(R.string.approach_to_the_tag_to_write),
                ((TextView) activity.findViewById(R.id.textViewReadWrite)).getText().toString());
        activity.findViewById(R.id.floatingActionButtonCancel).performClick();
        idle();
        assertTrue(screen() instanceof FragmentAdminViewPager);
        // After a cancelled write the pager still shows the held equipment's name.
        assertEquals("POWER", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void rowsAreHiddenOrShownFromTheHeldBlocks() {
        launch();
        RecyclerView temps = page(0, R.id.recyclerViewTemps);
        // t2, t3 shown with no speed adjustment (block 13 byte 3 high nibble 0); t5, t6 always hidden
        assertNotNull(row(temps, 1).findViewById(R.id.seekBarTemps));
        // A hidden row is laid out without its seek bar, which is how these checks tell hidden
        // rows from shown ones.
        assertNull(row(temps, 4).findViewById(R.id.seekBarTemps));
        assertNull(row(temps, 5).findViewById(R.id.seekBarTemps));
        // Encoder: with no encoder (E1 = 0) only E1 and E3 are shown on a POWER
        RecyclerView encoder = page(2, R.id.recyclerViewEncoder);
        assertNotNull(row(encoder, 0).findViewById(R.id.spinner));
        assertNull(row(encoder, 1).findViewById(R.id.spinner));
        assertNotNull(row(encoder, 2).findViewById(R.id.spinner));

        // A DUAL2H with speed adjustment on, t1 = 0 and A3 = 3 ("always")
        activity.finish();
        UtilsNfcDataHolder.setEquip("DUAL2H");
        // Block 13 byte 3 = 0x10 puts a 1 in the high nibble, which switches speed adjustment on.
        hold(13, 0, 0, 0, 0x10);
        hold(8, 0, 0, 0, 45);
        // Block 12 byte 1 = 0x30 puts A3's value 3 in the high nibble; block 8 is rewritten with
        // t1 = 0m 0s.
        hold(12, 0x11, 0x30, 0, 0);
        launch();
        temps = page(0, R.id.recyclerViewTemps);
        assertNull(row(temps, 1).findViewById(R.id.seekBarTemps));
        assertNull(row(temps, 2).findViewById(R.id.seekBarTemps));
        // Row 16 is only bound because of the tall screen set in @Config.
        assertNotNull(row(temps, 16).findViewById(R.id.seekBarTemps)); // tH
        RecyclerView funcions = page(1, R.id.recyclerViewFuncions);
        assertNull(row(funcions, 3).findViewById(R.id.spinner));   // A4
        assertNull(row(funcions, 4).findViewById(R.id.spinner));   // A5
        assertNull(row(funcions, 5).findViewById(R.id.spinner));   // A6
        assertNull(row(funcions, 6).findViewById(R.id.spinner));   // A7
        assertNull(row(funcions, 7).findViewById(R.id.spinner));   // b1
        assertNotNull(row(funcions, 11).findViewById(R.id.spinner)); // b5
    }

    @Test
    public void timesAreMinuteSecondPairsOrQuarterSeconds() {
        // t1 = 0m 59s and t2 = 0m 01s, so one press on t1 must carry into the minutes and one
        // press down on t2 hits its floor.
        hold(8, 0, 59, 0, 1);
        launch();
        RecyclerView temps = page(0, R.id.recyclerViewTemps);
        click(row(temps, 0), R.id.buttonAdd);
        // 59 + 1 seconds rolls over to 1m 00s: byte 0 becomes 1 and byte 1 becomes 0.
        assertEquals("1m 00s", text(row(temps, 0), R.id.textViewTemps));
        assertEquals(1, UtilsNfcDataHolder.getBlock(8)[0]);
        assertEquals(0, UtilsNfcDataHolder.getBlock(8)[1]);

        click(row(temps, 3), R.id.buttonAdd);
        // t4 goes from 8 to 9 quarter seconds: 9 / 4 = 2.25 s.
        assertEquals("2.25s", text(row(temps, 3), R.id.textViewTemps));
        assertEquals(9, UtilsNfcDataHolder.getBlock(9)[2]);
        // t2 cannot go below its minimum of 1 s
        click(row(temps, 1), R.id.buttonSub);
        assertEquals("0m 01s", text(row(temps, 1), R.id.textViewTemps));
    }

    @Test
    public void nibbleRowsWriteTheNibbleTheirValueIsReadFrom() {
        hold(13, 0, 0, 0, 0x10);   // an encoder fitted (E1 = 1) shows E5
        launch();
        // Block 12 byte 0 = 0x11: A1 is the high nibble, A2 the low bits
        choose(row(page(1, R.id.recyclerViewFuncions), 1), 0);
        // Choosing 0 for A2 clears only its low part: 0x11 becomes 0x10.
        assertEquals(0x10, UtilsNfcDataHolder.getBlock(12)[0]);
        choose(row(page(2, R.id.recyclerViewEncoder), 3), 1);   // E5, photocell inhibition
        // E5's choice 1 goes into the high nibble of block 15 byte 0, giving 0x10.
        assertEquals(0x10, UtilsNfcDataHolder.getBlock(15)[0]);
        click(row(page(2, R.id.recyclerViewEncoder), 3), R.id.imageButtonMoreInfoSpinner);
        assertEquals(app.getString(R.string.E5_more_info),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        RecyclerView bloqueos = page(4, R.id.recyclerViewBloqueos);
        choose(row(bloqueos, 0), 1);
        choose(row(bloqueos, 1), 1);
        // The first lock row writes the high nibble and the second the low nibble of block 22 byte
        // 2: choice 1 in each gives 0x11.
        assertEquals(0x11, UtilsNfcDataHolder.getBlock(22)[2]);

        // POWER FRX has no A7/A8 rows: b1 is row 6 and still goes to block 12 byte 3
        activity.finish();
        UtilsNfcDataHolder.setEquip("POWER FRX");
        launch();
        choose(row(page(1, R.id.recyclerViewFuncions), 6), 1);
        // Choice 1 for b1 lands in the high nibble of block 12 byte 3, and block 14 byte 3 stays
        // 0, so the row's position does not decide which byte it writes.
        assertEquals(0x10, UtilsNfcDataHolder.getBlock(12)[3]);
        assertEquals(0, UtilsNfcDataHolder.getBlock(14)[3]);
    }

    @Test
    public void counterResetIsOfferedOnlyForAPartialCountAndTheLimitStopsAt100() {
        hold(16, 0x00, 0x00, 0x6E, 0);   // limit 110
        launch();
        RecyclerView manteniment = page(5, R.id.recyclerViewManteniment);
        assertEquals(View.VISIBLE, row(manteniment, 1).findViewById(R.id.buttonReset).getVisibility());
        View limit = row(manteniment, 0);
        click(limit, R.id.buttonSub);
        click(limit, R.id.buttonSub);
        // 110 - 10 = 100, and the second press stays at 100: the limit does not go below 100, the
        // same minimum getPossibleDataInt checks in NfcTest.
        assertEquals(100, UtilsNfcDataHolder.getIntFrom4ByteArray(16, 0, 16, 1, 16, 2));

        activity.finish();
        // Zeroing 17[0] and 17[1] makes the partial 0, while 17[3] = 1 keeps the total at 300;
        // with nothing to reset, the reset button is hidden.
        hold(17, 0, 0, 0, 1);   // partial 0
        launch();
        manteniment = page(5, R.id.recyclerViewManteniment);
        assertEquals(View.GONE, row(manteniment, 1).findViewById(R.id.buttonReset).getVisibility());
    }
}
