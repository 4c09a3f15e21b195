/*
 * Robolectric tests with native graphics check three custom views: a scrim layout that paints a
 * foreground colour over system-window insets only once insets arrive, a recycler view that drops
 * its adapter when it leaves the window, and a text view that reports focus no matter what. Scrim
 * checks render the view with the pixel helper and sample single points, so each expected colour
 * follows from the inset sizes and the sample coordinates.
 */
package teldedor.radiovietnam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * JUnit builds a new test instance per test method, so every test gets its own fresh, fully
     * set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Forces an exact 100x100 measure and layout, draws into a fresh ARGB_8888 bitmap and returns
     * one colour; x and y must lie in 0..99, and a pixel nothing painted reads as 0 (fully
     * transparent).
     */
    private static int pixel(View view, int x, int y) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void scrimIsPaintedOverTheInsetsOnceBothExist() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
        // Before any insets are known the layout skips drawing, so even the top strip is still
        // transparent.
        assertTrue(layout.willNotDraw());
        assertEquals(0, pixel(layout, 50, 5));

        // Insets of top 10 and bottom 20 give strips at rows 0..9 and 80..99; y=5 and y=90 fall
        // inside them, y=50 falls between, and zero left and right insets leave no side strips.
        assertTrue(layout.fitSystemWindows(new Rect(0, 10, 0, 20)));
        assertEquals(Color.RED, pixel(layout, 50, 5));
        assertEquals(Color.RED, pixel(layout, 50, 90));
        assertEquals(0, pixel(layout, 50, 50));

        // Without the insetForeground attribute there is no colour to paint, so even after a top
        // inset the view keeps skipping its draw.
        ScrimInsetsLinearLayout noScrim = new ScrimInsetsLinearLayout(activity,
                Robolectric.buildAttributeSet().build());
        noScrim.fitSystemWindows(new Rect(0, 10, 0, 0));
        assertTrue(noScrim.willNotDraw());
        assertNotEquals(Color.RED, pixel(noScrim, 50, 5));
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        list.setAdapter(adapter);
        // Adding to the attached root attaches the list to the window; removing it below detaches
        // it, which is what clears the adapter.
        root.addView(list);
        assertSame(adapter, list.getAdapter());

        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void scrollingTextViewKeepsReportingFocus() {
        ScrollingTextView text = new ScrollingTextView(activity);
        activity.setContentView(text);
        // Losing window focus and then clearing focus directly must both leave the view reporting
        // itself focused.
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
        text.clearFocus();
        assertTrue(text.isFocused());
    }
}
