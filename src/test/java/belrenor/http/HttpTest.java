/*
 * Tests CloudUpdateVersionServer, DownloadAsyncTask and NetworkAsyncTask against a local
 * UpdateServer. A fresh server starts for each test on a free port and serves a 40000-byte random
 * image as version 2. Callbacks and progress values are recorded into lists. Each test idles the
 * Robolectric main looper until the expected entry appears or ten seconds pass, then checks the
 * recorded statuses, the progress and the bytes on disk. startServer points mCloud at the new
 * server before every test.
 */
package belrenor.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belrenor.http.CloudUpdateVersionServer.CloudResponseStatus;
import belrenor.http.entity.RequestUpdateImageEntity;
import belrenor.http.entity.ResponseUpdateImageEntity;
import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * Filled with seeded random bytes in startServer.
	 */
	private byte[] mImage = new byte[40000];
	private HttpServer mServer;
	private String mBase;
	private final CloudUpdateVersionServer mCloud = CloudUpdateVersionServer.getInstance();
	/**
	 * Each cloud callback adds two entries, the status and then the object.
	 */
	private final List<Object> mResults = new ArrayList<Object>();
	/**
	 * Progress values in the order they were reported.
	 */
	private final List<Integer> mProgress = new ArrayList<Integer>();

	private final CloudUpdateVersionServer.CloudInterface mCallback = new CloudUpdateVersionServer.CloudInterface() {
		@Override
		public void cloudCallback(CloudResponseStatus status, Object object) {
			mResults.add(status);
			mResults.add(object);
		}
	};
	private final INotifyProgress mListener = new INotifyProgress() {
		@Override
		public void notifyProgress(int progress, int speed) {
			mProgress.add(progress);
		}
	};

	@Before
	public void startServer() throws Exception {
		// The fixed seed 7 gives the same image in every run.
		new Random(7).nextBytes(mImage);
		File image = mTmp.newFile("image.bin");
		Files.write(image.toPath(), mImage);
		// Port 0 lets the OS choose a free port. Version 2 means a check sent with version 1 finds
		// an update and one sent with 2 does not.
		mServer = UpdateServer.start(0, image, 2);
		// getAddress reports the port that was actually bound.
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mCloud.setServerAddress(mBase);
	}

	@After
	public void stopServer() {
		// Stops with no delay, so the next test gets a fresh server.
		mServer.stop(0);
	}

	/**
	 * Idles the main looper every 10 ms, which lets AsyncTask results delivered there run. On
	 * timeout it returns quietly, so the callers' assertions report the failure.
	 */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Returns the status of one check and leaves the object at mResults.get(1). If no answer came
	 * in time, get(0) throws IndexOutOfBoundsException.
	 */
	private Object checkUpdate(int version) throws InterruptedException {
		mResults.clear();
		mCloud.requestUpdateImage(mCallback, new RequestUpdateImageEntity(version));
		idleUntil(() -> !mResults.isEmpty());
		return mResults.get(0);
	}

	/**
	 * A download counts as done once the last progress value reported is 100.
	 */
	private boolean finished() {
		return !mProgress.isEmpty() && mProgress.get(mProgress.size() - 1) == 100;
	}

	@Test
	public void updateCheckAnswersSuccFailedOrErrorNetwork() throws Exception {
		// 1 is below the server version 2, so an update is offered.
		assertEquals(CloudResponseStatus.Succ, checkUpdate(1));
		ResponseUpdateImageEntity info = (ResponseUpdateImageEntity) mResults.get(1);
		// The server builds the URL from the request's Host header, so it equals mBase plus the
		// image name.
		assertEquals(mBase + "/image.bin", info.getUrl());
		assertEquals(mImage.length, info.getFilesize());

		// 2 is not below 2, so the server answers errcode 1, which the test expects to arrive as
		// Failed.
		assertEquals(CloudResponseStatus.Failed, checkUpdate(2));

		// Binding and then closing a socket gives a port that nothing listens on, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		mCloud.setServerAddress("http://127.0.0.1:" + closed.getLocalPort());
		assertEquals(CloudResponseStatus.ErrorNetwork, checkUpdate(1));
	}

	@Test
	public void downloadWritesImageAndLetsSecondListenerJoin() throws Exception {
		File file = new File(mTmp.getRoot(), "new.bin");
		final List<Integer> second = new ArrayList<Integer>();
		mCloud.downloadFile(mCallback, mListener, file.getPath(), mBase + "/image.bin", mImage.length);
		// Same file and URL while the first download is still running; both listeners are expected
		// to reach 100, and the file must still match the image byte for byte.
		mCloud.downloadFile(mCallback, (progress, speed) -> second.add(progress), file.getPath(), mBase + "/image.bin", mImage.length);
		idleUntil(() -> finished() && second.contains(100));
		assertTrue(finished());
		assertTrue(second.contains(100));
		assertArrayEquals(mImage, Files.readAllBytes(file.toPath()));
		// A successful download reports only through the listener; the status callback is expected
		// to stay silent.
		assertTrue(mResults.isEmpty());
	}

	/** Downloads the image over a file of the given length and checks that progress stays between the part kept and 100. */
	private void downloadOver(int length, int kept) throws Exception {
		File file = new File(mTmp.getRoot(), "part.bin");
		// Arrays.copyOf pads with zeros, so a length over the image size gives a file with a zero
		// tail.
		Files.write(file.toPath(), Arrays.copyOf(mImage, length));
		mProgress.clear();
		mCloud.downloadFile(mCallback, mListener, file.getPath(), mBase + "/image.bin", mImage.length);
		idleUntil(this::finished);
		assertArrayEquals(mImage, Files.readAllBytes(file.toPath()));
		for (int progress : mProgress) {
			// With kept bytes already on disk, progress may not start lower than their share:
			// 15000*100/40000 = 37 after integer division.
			assertTrue("progress " + progress, progress >= kept * 100 / mImage.length && progress <= 100);
		}
	}

	@Test
	public void downloadResumesPartialFileReplacesLongerOneAndAnswersCompleteFileAtOnce() throws Exception {
		// Resume case: 15000 correct bytes are kept, so every value must lie between 37 and 100.
		downloadOver(15000, 15000);
		// A file 10000 bytes longer than the image must be replaced, so progress may start at 0;
		// the array check rules out a leftover zero tail.
		downloadOver(mImage.length + 10000, 0);

		mProgress.clear();
		mCloud.downloadFile(mCallback, mListener, new File(mTmp.getRoot(), "part.bin").getPath(), mBase + "/image.bin", mImage.length);
		// The file already matches the image size, so a single 100 is expected straight away, with
		// no idling.
		assertEquals(Arrays.asList(100), mProgress);
	}

	@Test
	public void downloadTaskReplacesPartialFileWhenServerSendsWholeFile() throws Exception {
		// without a file size the range asked for is invalid, so the server ignores it and sends the whole file
		File file = new File(mTmp.getRoot(), "whole.bin");
		Files.write(file.toPath(), Arrays.copyOf(mImage, 15000));
		// assertArrayEquals also compares lengths, so the old 15000-byte head must not stay in
		// front of the whole file.
		new DownloadAsyncTask(null).setUrl(mBase + "/image.bin").setDownloadPath(file.getPath()).setINotifyProgress(mListener).execute();
		idleUntil(this::finished);
		assertArrayEquals(mImage, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloadOfMissingFileGivesErrorNetwork() throws Exception {
		// The server answers 404 for unknown paths.
		mCloud.downloadFile(mCallback, mListener, new File(mTmp.getRoot(), "x.bin").getPath(), mBase + "/missing.bin", 100);
		idleUntil(() -> !mResults.isEmpty());
		// The test expects ErrorNetwork with a null object and no progress of 100.
		assertEquals(Arrays.asList(CloudResponseStatus.ErrorNetwork, null), mResults);
		assertFalse(mProgress.contains(100));
	}

	@Test
	public void networkTaskHandsBackAnswerOrNullAndSavesDownload() throws Exception {
		final List<String> answers = new ArrayList<String>();
		// The server finds the version in the body with its regex; the callback is expected to
		// receive the raw answer text.
		new NetworkAsyncTask(answers::add).setUrl(mBase + "/update").setRequestType(NetworkAsyncTask.TYPE_POST)
				.setRequestBody("{\"version\":1}").execute();
		idleUntil(() -> answers.size() == 1);
		// Version 1 is below 2, so the answer starts with errcode 0; on failure the assertion
		// message shows the real answer.
		assertTrue(answers.get(0), answers.get(0).startsWith("{\"errcode\":0,"));

		// /missing gets a 404, for which the callback is expected to receive null.
		new NetworkAsyncTask(answers::add).setUrl(mBase + "/missing").setRequestType(NetworkAsyncTask.TYPE_GET).execute();
		idleUntil(() -> answers.size() == 2);
		assertNull(answers.get(1));

		File file = new File(mTmp.getRoot(), "saved.bin");
		// The existing file is 100 zero bytes longer than the image and is expected to end up
		// exactly equal to it.
		Files.write(file.toPath(), new byte[mImage.length + 100]);
		new NetworkAsyncTask(answers::add).setUrl(mBase + "/image.bin").setRequestType(NetworkAsyncTask.TYPE_GET)
				.setDownloadPath(file.getPath()).setINotifyProgress(mListener).execute();
		idleUntil(this::finished);
		assertTrue(finished());
		assertArrayEquals(mImage, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void clearCancelsWaitingRequest() throws Exception {
		// The socket is bound but never accepts or answers, so the connection can wait in the
		// backlog and the POST blocks until its 5000 ms timeout.
		try (ServerSocket silent = new ServerSocket(0)) {
			final List<String> answers = new ArrayList<String>();
			NetworkAsyncTask task = new NetworkAsyncTask(answers::add).setUrl("http://127.0.0.1:" + silent.getLocalPort())
					.setRequestType(NetworkAsyncTask.TYPE_POST).setRequestBody("{}").setTimeOut(5000);
			task.execute();
			// Waits until the task has entered the static task list.
			idleUntil(() -> !NetworkAsyncTask.getNetworkTaskList().isEmpty());
			assertEquals(Arrays.asList(task), NetworkAsyncTask.getNetworkTaskList());
			// Gives the request time to start before the list is cleared.
			Thread.sleep(200);

			// Clearing is expected to cancel the task and empty the list at once.
			NetworkAsyncTask.clearNetworkAsyncTaskList();
			assertTrue(task.isCancelled());
			assertTrue(NetworkAsyncTask.getNetworkTaskList().isEmpty());
			idleUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
			// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so no answer may
			// arrive even after it finishes.
			assertTrue(answers.isEmpty());
		}
	}
}
