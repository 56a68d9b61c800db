/*
 * Tests FrameHelper.AbsFrame, which the test expects to build its view in the constructor. On a
 * live activity, setupViewGroup, setupUiHandlers, setupUiEvents and setupStrings run in that
 * order. On a destroyed activity none of them run and the view stays null. The test also checks
 * the system bar flags that the auto-hide calls set and clear.
 */
package belrenor.liba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FrameHelperTest {
	/**
	 * Static because the hooks run inside the super constructor, before TestFrame's own instance
	 * fields are initialised.
	 */
	static final List<Object> sCalls = new ArrayList<Object>();

	static class TestFrame extends FrameHelper.AbsFrame {
		TestFrame(Activity activity) {
			super(activity);
		}

		@Override
		public void setupViewGroup() {
			// The view is recorded itself, so the test can check that getViewGroup returns this
			// exact object.
			mView = new FrameLayout(mActivity);
			sCalls.add(mView);
		}

		@Override
		public void setupUiHandlers() {
			sCalls.add("uiHandlers");
		}

		@Override
		public void setupUiEvents() {
			sCalls.add("uiEvents");
		}

		@Override
		public void setupStrings() {
			sCalls.add("strings");
		}

		@Override
		public void restoreUi() {
			sCalls.add("restoreUi");
		}

		@Override
		public void onServiceDisconnecting() {
		}

		@Override
		public void onServiceConnected(Service service) {
		}
	}

	@Test
	public void setsUpOnLiveActivityAndHidesBars() {
		sCalls.clear();
		TestFrame frame = new TestFrame(Robolectric.buildActivity(Activity.class).setup().get());
		// Entry 0 is the view, and the next three entries must be the hooks in order.
		assertSame(sCalls.get(0), frame.getViewGroup());
		assertEquals(Arrays.asList("uiHandlers", "uiEvents", "strings"), sCalls.subList(1, 4));

		frame.StartAutoHideBar();
		// Masking compares only these three bits and ignores any others the frame may set.
		int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		assertEquals(flags, frame.getViewGroup().getSystemUiVisibility() & flags);
		frame.StopAutoHideBar();
		// Stopping is expected to clear every flag, not only the three.
		assertEquals(0, frame.getViewGroup().getSystemUiVisibility());

		frame.safelyRestoreUi();
		assertEquals("restoreUi", sCalls.get(sCalls.size() - 1));
	}

	@Test
	public void setsUpNothingOnDestroyedActivity() {
		sCalls.clear();
		// The activity is destroyed before the frame is built, so the constructor sees a destroyed
		// activity.
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup().destroy();
		TestFrame frame = new TestFrame(controller.get());
		assertTrue(sCalls.isEmpty());
		assertNull(frame.getViewGroup());
	}
}
