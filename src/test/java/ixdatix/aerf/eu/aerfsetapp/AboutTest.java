/*
 * Robolectric test of the about screen. It opens it from the navigation drawer, checks the version
 * line and the four pages, and drives the pager with synthetic touch events. It checks the
 * zoom-out transformer in the middle of a drag and the page reached after each swipe. drag and
 * release share the down time, so together they form a single gesture.
 */
package ixdatix.aerf.eu.aerfsetapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** About: from the drawer, the four intro pages show and swipe, with the version name. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The down time of the current gesture, set by drag and reused by release so every event
     * belongs to the same touch.
     */
    private long down;

    /**
     * Advances the Robolectric main looper clock and runs whatever is due, including animation
     * callbacks.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger put on the right of the pager and dragged halfway to the left. */
    private void drag(ViewPager pager) {
        down = SystemClock.uptimeMillis();
        // Example with a 1000-pixel-wide pager: the finger goes down at x=900 and moves in five
        // steps to 800, 700, 600, 500 and 400.
        float y = pager.getHeight() / 2f;
        float right = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, right, y, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, right - i * pager.getWidth() * 0.1f, y, 0));
        }
    }

    /** The finger lifted, and the frames the screen draws while the pager settles. */
    private void release(ViewPager pager) {
        // The finger lifts at 40% of the width, past the midpoint, so the pager settles on the
        // next page.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, pager.getWidth() * 0.4f, pager.getHeight() / 2f, 0));
        View root = pager.getRootView();
        for (int frame = 0; frame < 3; frame++) {
            idle(500);
            // Drawing the root makes the pager compute its scroll, which advances the settle
            // animation frame by frame.
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        // Runs the tasks the last frame posted, so the current item is final before the checks.
        idle(0);
    }

    private void swipeLeft(ViewPager pager) {
        drag(pager);
        release(pager);
    }

    /**
     * Finds a page by class among the fragments the adapter has created; a page not yet created
     * fails the test.
     */
    private View page(FragmentAbout about, Class<?> type) {
        for (Fragment page : about.getChildFragmentManager().getFragments()) {
            if (type.isInstance(page)) return page.getView();
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private String text(View page) {
        // Assumes the page's root is a ViewGroup whose second child is the TextView with the intro
        // text.
        return ((TextView) ((ViewGroup) page).getChildAt(1)).getText().toString();
    }

    @Test
    public void aboutShowsTheIntroPagesAndTheyScroll() {
        AppHost.setUpPhone();
        AppHost.signIn("about@example.com", "nfc");
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        NavigationView navView = activity.findViewById(R.id.navview);
        navView.getMenu().performIdentifierAction(R.id.menu_about, 0);
        idle(0);

        FragmentAbout about = (FragmentAbout) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The expected version name here must match the build's version name.
        assertEquals(app.getString(R.string.about_version, "3.0.2"),
                ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.viewPagerAbout);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(app.getString(R.string.intro1_text), text(page(about, FragmentIntro1.class)));

        // The finger stays down, so the transformer's in-between state can be checked before the
        // release.
        drag(pager);
        // the zoom-out transformer: the page coming in from the right is faded and scaled down
        View next = page(about, FragmentIntro2.class);
        // A page sliding in is part faded and scaled to between 0.75 and 1.
        assertTrue(next.getAlpha() < 1f && next.getScaleX() > 0.75f && next.getScaleX() < 1f);
        release(pager);
        assertEquals(1, pager.getCurrentItem());
        // Once the page is settled, the transformer has restored its full scale.
        assertEquals(1f, next.getScaleX(), 0f);

        swipeLeft(pager);
        swipeLeft(pager);
        // Two more swipes from page 1 lead to the last index, 3.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(app.getString(R.string.intro4_text), text(page(about, FragmentIntro4.class)));
    }
}
