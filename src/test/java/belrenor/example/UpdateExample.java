/*
 * Runs the update flow end to end under Robolectric. The host test binds the service, the
 * activity's connect callback starts the update check, and a successful answer chains into a
 * download. The check callback, the download callback and the progress listener all report by
 * setting the shared static sDone flag. The test polls that flag while it idles the main looper.
 */
package belrenor.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import belrenor.http.CloudUpdateVersionServer;
import belrenor.http.CloudUpdateVersionServer.CloudResponseStatus;
import belrenor.http.entity.RequestUpdateImageEntity;
import belrenor.http.entity.ResponseUpdateImageEntity;
import belrenor.liba.ActivityHelper;
import belrenor.liba.ServiceHelper;

/**
 * The README's example: an activity bound to its service checks for a newer image and downloads it.
 * Run it against the update server's stand-in (stubs/server/UpdateServer.java), as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {
	/**
	 * The path is relative to the working directory, and run() deletes the file first.
	 */
	static final File IMAGE = new File("target/update-image.bin");
	/**
	 * volatile so a write from any thread is seen by the polling loop in run().
	 */
	static volatile boolean sDone;

	public static class ExampleService extends ServiceHelper.SimpleService {
	}

	public static class ExampleActivity extends ActivityHelper.ActivityWithService<ExampleService> {
		@Override
		public Class<ExampleService> getServiceClass() {
			return ExampleService.class;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// This only starts the binding; the update check waits for onServiceConnected instead
			// of running here.
			setupService();
		}

		@Override
		public void onServiceConnected() {
			final CloudUpdateVersionServer cloud = CloudUpdateVersionServer.getInstance();
			// If update.server is not set, System.getProperty gives null here.
			cloud.setServerAddress(System.getProperty("update.server"));
			cloud.requestUpdateImage((status, object) -> {
				System.out.println("update check: " + status);
				// Any status but Succ ends the run without downloading: Failed (no newer image) or
				// ErrorNetwork.
				if (status != CloudResponseStatus.Succ) {
					sDone = true;
					return;
				}
				// On Succ the object is the parsed answer, which carries the download URL and the
				// size.
				ResponseUpdateImageEntity info = (ResponseUpdateImageEntity) object;
				// The end is signalled two ways: this status callback (HttpTest sees it only on
				// errors) and the listener reaching 100.
				cloud.downloadFile((downloadStatus, none) -> {
					System.out.println("download: " + downloadStatus);
					sDone = true;
				}, (progress, speed) -> {
					System.out.println("progress: " + progress);
					if (progress == 100) {
						System.out.println("downloaded: " + IMAGE.length() + " bytes");
						sDone = true;
					}
				}, IMAGE.getPath(), info.getUrl(), info.getFilesize());
			}, new RequestUpdateImageEntity(Integer.getInteger("update.version", 1)));
		}

		@Override
		public void onServiceDisconnecting() {
		}
	}

	/** The host's part: what Android does to start the activity and bind its service. */
	@Test
	public void run() throws Exception {
		// A leftover file would be resumed, or answered at once with 100 if it were complete, so
		// each run starts without one.
		IMAGE.delete();
		Application app = RuntimeEnvironment.getApplication();
		ExampleService service = Robolectric.buildService(ExampleService.class).create().get();
		// Robolectric does not start services for bindService, so the created service's binder is
		// registered here for the activity's bind to reach.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExampleService.class), service.onBind(null));
		// setup() runs create, start and resume, so onCreate has asked for the binding by the time
		// it returns.
		Robolectric.buildActivity(ExampleActivity.class).setup();
		// Polls for up to thirty seconds. Idling runs whatever was posted to the main looper, and
		// the sleep gives background work time.
		long end = System.currentTimeMillis() + 30000;
		while (!sDone && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Fails if no callback set sDone before the deadline.
		assertTrue(sDone);
	}
}
