/*
 * Exercises the library's list, pager, click, touch, image-cache, swipe-removal and grouped-list
 * helpers under Robolectric, building real views or adapters and asserting on what they report.
 * Every test shares the main looper. idle() drains the work queued on it, and idleFor moves its
 * clock forward so delayed callbacks, such as the double-click window and the swipe removal
 * timers, fire at chosen moments. The first test stacks a list, a pager, a bottom navigation, a
 * button and an image in one activity and checks them in order. Its image part starts a local HTTP
 * server, which the finally block stops; the other two tests need no network.
 */
package miveren.hlibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import miveren.hlibs.android.display.DoubleClick;
import miveren.hlibs.android.display.HBar;
import miveren.hlibs.android.display.HBinder;
import miveren.hlibs.android.display.HFragment;
import miveren.hlibs.android.display.HSiderBarButton;
import miveren.hlibs.android.display.LazyViewPagerAdaptor;
import miveren.hlibs.android.display.OnlineCacheImageView;
import miveren.hlibs.android.list.EndlessRecyclerViewScrollListener;
import miveren.hlibs.android.list.LazyCardViewAdapter;
import miveren.hlibs.android.list.LazyExpandableListAdapter;
import miveren.hlibs.android.list.SwipeableAdaptor;
import miveren.hlibs.android.touch.AirView;
import miveren.hlibs.android.touch.Swipeable;

/** The most-used view helpers, driven through real views in an activity. */
@RunWith(RobolectricTestRunner.class)
public class LibraryViewTest {

    /**
     * Runs the tasks already due on the main looper without moving its clock, so posted work such
     * as the adapter refresh or the pager's fragment transactions is done before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listPagerClicksAndCachedImage() throws Exception {
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // commit the pager's fragments.
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);

        // one-layout list that asks for the next page near its end
        RecyclerView list = new RecyclerView(a);
        LinearLayoutManager llm = new LinearLayoutManager(a);
        list.setLayoutManager(llm);
        // The binder casts the inflated row to TextView, so this layout's root must be a TextView;
        // each row shows its string as is.
        LazyCardViewAdapter<String> adapter = new LazyCardViewAdapter<>(R.layout.hn_lazy_item_list, (View v, String s) -> ((TextView) v).setText(s));
        // The data is filled before setAdapter, so no change notification is needed yet.
        for (int i = 0; i < 20; i++) adapter.mDataset.add("Item " + i);
        List<String> pages = new ArrayList<>();
        // The callback gets the page number and the item count at the moment of loading. It
        // appends 20 rows and posts notifyDataSetChanged instead of calling it, because it runs
        // inside a scroll callback, where RecyclerView rejects adapter updates.
        list.addOnScrollListener(new EndlessRecyclerViewScrollListener(llm, (page, total) -> {
            pages.add(page + "/" + total);
            for (int i = 0; i < 20; i++) adapter.mDataset.add("More " + i);
            list.post(adapter::notifyDataSetChanged);
        }));
        list.setAdapter(adapter);
        // Height 0 with weight 1 gives the list only the space left by the other views, so just
        // some of the 20 rows are laid out and scrolling is needed to reach the end.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        // pager of fragments bound to a bottom navigation
        ViewPager pager = new ViewPager(a);
        // A pager that holds fragments needs a view id for the fragment manager to attach them to.
        pager.setId(View.generateViewId());
        List<Fragment> fragments = Arrays.asList(new HFragment(), new HFragment(), new HFragment());
        pager.setAdapter(new LazyViewPagerAdaptor(a.getSupportFragmentManager(), fragments));
        BottomNavigationView nav = new BottomNavigationView(a);
        // Menu ids are listed in tab order, so ids[i] stands for page i; the binding maps ids to
        // pages by this position.
        int[] ids = {101, 102, 103};
        for (int i = 0; i < ids.length; i++) nav.getMenu().add(0, ids[i], i, "Tab " + i);
        root.addView(pager, new LinearLayout.LayoutParams(-1, 100));
        root.addView(nav);
        Button twice = new Button(a);
        root.addView(twice);
        OnlineCacheImageView image = new OnlineCacheImageView(a);
        root.addView(image, new LinearLayout.LayoutParams(50, 50));
        a.setContentView(root);
        // Lets the first layout pass and the fragment commits run before anything is read.
        idle();

        assertEquals("Item 0", ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        // Scrolling far past the content stops at the end and fires the listener once. "1/20"
        // means page 1 with 20 items at that time, and the posted refresh then brings the count to
        // 40.
        list.scrollBy(0, 100000);
        idle();
        assertEquals(Arrays.asList("1/20"), pages);
        assertEquals(40, adapter.getItemCount());
        // A second scroll to the new end asks for page 2 while 40 items exist, so the page number
        // advances and the total is read fresh each time.
        list.scrollBy(0, 100000);
        idle();
        assertEquals(Arrays.asList("1/20", "2/40"), pages);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // Bound after the pager has content. From now on, moving either side moves the other, and
        // the index is stored in the default preferences under the key checked below.
        HBinder.BindViewPagerWithBottomNavigationView(prefs, nav, pager, ids);
        // Page 2 must select id 103, the third entry of ids, and store index 2.
        pager.setCurrentItem(2);
        idle();
        assertEquals(103, nav.getSelectedItemId());
        assertEquals(2, prefs.getInt("hn.BindViewPagerWithBottomNavigationView.index", -1));
        // The other direction: id 102 sits at position 1, so the pager moves to page 1, and that
        // fragment is added once the looper runs.
        nav.setSelectedItemId(102);
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(fragments.get(1).isAdded());

        // double click within 350 ms; a lone click expires; press and release
        AtomicInteger doubles = new AtomicInteger();
        // The first click waits alone for 400 ms, longer than the window, and lapses without a
        // call. The second click opens a new window, and the third, with no time passing,
        // completes the pair and fires the handler once.
        DoubleClick.registerHandle(twice, doubles::incrementAndGet);
        twice.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        twice.performClick();
        assertEquals(0, doubles.get());
        twice.performClick();
        assertEquals(1, doubles.get());
        List<String> touches = new ArrayList<>();
        // A DOWN and then an UP 50 ms later, both at 5,5 inside the 50 by 50 image, must give
        // exactly one press followed by one release.
        AirView.Init(v -> touches.add("press"), v -> touches.add("release"), image);
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(Arrays.asList("press", "release"), touches);

        // the image is fetched once, then shown from the cache
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/voicesearch.png"));
        AtomicInteger hits = new AtomicInteger();
        // Port 0 takes any free port. The handler counts each request and answers 200 with the
        // PNG's exact length and bytes.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            hits.incrementAndGet();
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/icon.png";
            image.setUrl(url);
            // The image arrives asynchronously, so the loop sleeps and drains the looper until a
            // drawable appears, giving up after 250 rounds of 20 ms, about 5 seconds.
            for (int i = 0; i < 250 && image.getDrawable() == null; i++) {
                Thread.sleep(20);
                idle();
            }
            assertTrue(image.getDrawable() != null);
            // A second view with the same URL must show the image after a single idle with no new
            // request, so hits stays 1 and the cached copy serves views other than the one that
            // fetched it.
            OnlineCacheImageView again = new OnlineCacheImageView(a);
            again.setUrl(url);
            idle();
            assertTrue(again.getDrawable() != null);
            assertEquals(1, hits.get());
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            http.stop(0);
        }
    }

    @Test
    public void swipedRowsWithUndoAndGroupedLists() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> gone = new ArrayList<>();
        // Both adapters get the same rows and the same removal callback, so each step below must
        // act the same on both, and gone collects one entry per real removal.
        Swipeable<String> rows = new Swipeable<>(a, new ArrayList<>(Arrays.asList("A", "B")), R.layout.hn_lazy_item_list, null, gone::add);
        SwipeableAdaptor<String> old = new SwipeableAdaptor<>(a, new ArrayList<>(Arrays.asList("A", "B")), R.layout.hn_lazy_item_list, (h, d, p) -> {}, gone::add);
        // With undo on, a swipe only schedules the removal, so it can still be cancelled.
        rows.setUndoOn(true);
        old.setUndoOn(true);
        // undone, then swiped again 2 s later: the row goes 3 s after the second swipe
        rows.pendingRemoval(0, null, 0);
        old.pendingRemoval(0, null, 0);
        rows.cancelRemove("A");
        old.cancelRemove("A");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        rows.pendingRemoval(0, null, 0);
        old.pendingRemoval(0, null, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(Collections.emptyList(), gone);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Arrays.asList("A", "A"), gone);
        // a pending row taken out of the list meanwhile
        rows.pendingRemoval(0, null, 0);
        old.pendingRemoval(0, null, 0);
        rows.data.remove("B");
        old.data.remove("B");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(2, gone.size());

        // a header missing from the child map does not hide the later groups' children
        HashMap<String, List<String>> children = new HashMap<>();
        children.put("Outputs", Arrays.asList("O1", "O2"));
        LazyExpandableListAdapter<String> groups = new LazyExpandableListAdapter<>(a, Arrays.asList("Inputs", "Outputs"), children, R.layout.hn_lazy_item_list, R.layout.hn_lazy_item_list, null, null);
        assertEquals(0, groups.getChildrenCount(0));
        assertEquals(2, groups.getChildrenCount(1));
    }

    @Test
    public void sideBarButtonWithoutTextAndNavigationBarHeight() {
        // The attribute set is empty, so the button must fall back to an empty label instead of
        // failing.
        HSiderBarButton button = new HSiderBarButton(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        assertEquals("", ((TextView) button.findViewById(R.id.textView)).getText().toString());
        // Must report a positive height for the application context.
        assertTrue(HBar.getStatusBarHeight(RuntimeEnvironment.getApplication()) > 0);
    }
}
