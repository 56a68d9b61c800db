/*
 * Tests ActivityHelper.ActivityWithService with a test activity that binds TestService in
 * onCreate. The test expects getService to return that very service instance and
 * onServiceConnected to run once. On destroy it expects onServiceDisconnecting and exactly one
 * unbind. Robolectric needs the service's binder registered beforehand, because it does not start
 * services for bindService.
 */
package belrenor.liba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityHelperTest {
	/**
	 * An empty subclass is enough; the test only needs a distinct bindable service class.
	 */
	public static class TestService extends ServiceHelper.SimpleService {
	}

	public static class TestActivity extends ActivityHelper.ActivityWithService<TestService> {
		/**
		 * Callback names in the order they ran, so the assertions also check the order.
		 */
		final List<String> mCalls = new ArrayList<String>();

		@Override
		public Class<TestService> getServiceClass() {
			return TestService.class;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setupService();
		}

		@Override
		public void onServiceConnected() {
			mCalls.add("connected");
		}

		@Override
		public void onServiceDisconnecting() {
			mCalls.add("disconnecting");
		}
	}

	@Test
	public void bindsItsServiceAndUnbindsOnDestroy() {
		Application app = RuntimeEnvironment.getApplication();
		TestService service = Robolectric.buildService(TestService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TestService.class), service.onBind(null));
		ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
		// Runs anything posted to the main looper, such as the connection callback, before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		TestActivity activity = controller.get();
		assertSame(service, activity.getService());
		assertEquals(Arrays.asList("connected"), activity.mCalls);

		controller.destroy();
		// Disconnecting is expected to happen during destroy itself, with no idling.
		assertEquals(Arrays.asList("connected", "disconnecting"), activity.mCalls);
		// Counts the connections unbound so far; exactly one means the activity released its own
		// binding once.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
