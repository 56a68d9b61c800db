/*
 * Tests BaseFragment hosted in a plain activity that implements IFragmentListener. TestFragment
 * records which hooks run. The tests expect the setup hooks in a fixed order when the fragment is
 * added, the host to learn the fragment's tag only when it is shown, screen switches to reach the
 * fragment only while it is attached, and the hidden state to survive recreation. The qualifiers
 * fix the screen at 320x480 dp at mdpi, so the expected sizes are known.
 */
package belrenor.liba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class BaseFragmentTest {
	public static class HostActivity extends Activity implements BaseFragment.IFragmentListener {
		/**
		 * Stays null until setCurrentTag is called; the tests read it to see when the fragment
		 * reported itself.
		 */
		String mTag;

		@Override
		public void setCurrentTag(String tag) {
			mTag = tag;
		}
	}

	public static class TestFragment extends BaseFragment {
		final List<String> mCalls = new ArrayList<String>();
		/**
		 * Set by onScreenSwitch; null means no switch reached the fragment.
		 */
		int[] mSize;

		@Override
		public void onServiceConnected() {
			mCalls.add("serviceConnected");
		}

		@Override
		public void setupViewGroup() {
			mCalls.add("viewGroup");
			// The test expects getView to return exactly this view.
			mView = new FrameLayout(mActivity);
		}

		@Override
		public void setupUiHandlers() {
			mCalls.add("uiHandlers");
		}

		@Override
		public void setupUiEvents() {
			mCalls.add("uiEvents");
		}

		@Override
		public void setupStrings() {
			mCalls.add("strings");
		}

		@Override
		public void restoreUi() {
			mCalls.add("restoreUi");
		}

		@Override
		public void onServiceDisconnecting() {
		}

		@Override
		public void onScreenSwitch(int width, int height) {
			mSize = new int[] {width, height};
		}
	}

	private static TestFragment add(Activity activity) {
		TestFragment fragment = new TestFragment();
		// android.R.id.content is the activity's root container. commitNow runs the transaction at
		// once, so the fragment's hooks have run when add returns.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "first").commitNow();
		return fragment;
	}

	@Test
	public void buildsItsViewInOrderAndReportsTagWhenShown() {
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		TestFragment fragment = add(activity);
		assertSame(fragment.mView, fragment.getView());
		// HostActivity binds no service, yet onServiceConnected is expected first, before the view
		// hooks.
		assertEquals(Arrays.asList("serviceConnected", "viewGroup", "uiHandlers", "uiEvents", "strings"), fragment.mCalls);

		activity.getFragmentManager().beginTransaction().hide(fragment).commitNow();
		// Hiding must not report a tag.
		assertNull(activity.mTag);
		activity.getFragmentManager().beginTransaction().show(fragment).commitNow();
		// Showing reports the tag the fragment was added under.
		assertEquals("first", activity.mTag);

		fragment.setOrientationSensorLandScape();
		// The fragment's request is expected to land on its host activity.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		fragment.safelyRestoreUi();
		assertEquals("restoreUi", fragment.mCalls.get(fragment.mCalls.size() - 1));
	}

	@Test
	public void screenSwitchReachesFragmentOnlyWhileAttached() {
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		TestFragment fragment = add(activity);
		activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		// At mdpi one dp is one pixel, so the configured 320x480 dp screen arrives as 320 and 480.
		assertArrayEquals(new int[] {320, 480}, fragment.mSize);

		activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
		// Cleared so that any later switch would show up as a non-null size.
		fragment.mSize = null;
		activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(fragment.mSize);
	}

	@Test
	public void staysHiddenWhenRecreated() {
		ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
		TestFragment fragment = add(controller.get());
		controller.get().getFragmentManager().beginTransaction().hide(fragment).commitNow();
		// recreate destroys and rebuilds the activity, and fragments come back from saved state as
		// new instances, hence the lookup by tag.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().getFragmentManager().findFragmentByTag("first").isHidden());
	}
}
