/*
 * Runs one HTTP request on a background thread. It either returns the body as a UTF-8 string to a
 * DataManagerInterface or streams it to a file with progress. Callers chain the setters and then
 * call execute. doInBackground sends the optional body and reads the reply, and onPostExecute
 * delivers the result on the UI thread. Each running task is also kept in a static shared list, so
 * clearNetworkAsyncTaskList can disconnect and cancel all of them at once.
 */
package belrenor.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkAsyncTask extends AsyncTask<String, Integer, Map<String, Object>> {

	public String NETWORK_URL = "http://classcloud/cloud_api";
	public static final int TYPE_POST = 0;
	public static final int TYPE_GET = 1;
	public int mTimeOut = 30*1000;
    
    
    private final boolean DEBUG = true;
    
    /**
     * Null until setRequestType is called, and doInBackground calls equals on it, so
     * setRequestType must be called before execute.
     */
    private String mRequestType;
    

    private String mRequestProperty = "application/json";
    
    private String mRequestBody;
    
    private DataManagerInterface mDataMangerInterface;
    
    private String mDownloadPath;
    
    private INotifyProgress mINotifyProgress;

    HttpURLConnection conn = null;
    
    /**
     * Shared by all tasks; single calls are synchronized, but iterating it needs its lock, which
     * clearNetworkAsyncTaskList takes.
     */
    private static List<AsyncTask> mListNetworkAsyncTask = Collections.synchronizedList(new ArrayList<AsyncTask>());
    
    
    
	public static List<AsyncTask> getNetworkTaskList() {
		return mListNetworkAsyncTask;
	}

	public NetworkAsyncTask(DataManagerInterface dataMangerInterface) {
		super();
		mDataMangerInterface = dataMangerInterface;
	}
	
	public NetworkAsyncTask setRequestBody(String requestBody) {
		mRequestBody = requestBody;
		return this;
	}
	
	public NetworkAsyncTask setUrl(String url) {
		this.NETWORK_URL = url;
		return this;
	}
	
	/**
	 * Any value other than TYPE_GET, including unknown ones, selects POST.
	 */
	public NetworkAsyncTask setRequestType(int type) {
		if ( type == TYPE_GET ) {
			this.mRequestType = "GET";
		} else {
			this.mRequestType = "POST";
		}
		return this;
	}
	
	public NetworkAsyncTask setRequestProperty(String requestProperty) {
		this.mRequestProperty = requestProperty;
		return this;
	}
	
	public NetworkAsyncTask setDownloadPath(String path) {
		this.mDownloadPath = path;
		return this;
	}
	public NetworkAsyncTask setINotifyProgress(INotifyProgress INotifyProgress) {
		mINotifyProgress = INotifyProgress;
		return this;
	}
	
	public NetworkAsyncTask setTimeOut(int timeOut) {
		this.mTimeOut = timeOut;
		return this;
	}
	
	

	@Override
    public void onProgressUpdate(Integer... values) {
		if ( mINotifyProgress != null ) {
			int progress = values[0];	
			int speed = values[1];
			mINotifyProgress.notifyProgress(progress,speed);
		}
	}
	@Override
	protected Map<String, Object> doInBackground(String... params) {
		Map<String, Object> result = new HashMap<String, Object>();
		URL url = null;
		conn = null;
		byte[] responseBody = null;
		RandomAccessFile file = null;
		
			try {
				url = new URL(NETWORK_URL);
				
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod(mRequestType);
				conn.setConnectTimeout(mTimeOut);
                conn.setReadTimeout(mTimeOut);
				conn.setRequestProperty("Content-Type", mRequestProperty);
				
				// Output has to be enabled before getOutputStream is used to write the body.
				if ( mRequestType.equals( "POST" ) ) {
					conn.setDoOutput(true);
				}
				Log.d("cloud", "doInBackground: conn " + conn);
				if ( mRequestBody != null ) {
					OutputStream os = conn.getOutputStream();
					// getBytes uses the platform default charset, which is UTF-8 on Android.
					os.write(mRequestBody.getBytes());
					os.flush();
					os.close();
					Log.d("cloud", "RequestBody:" + mRequestBody);
				}
				// Registered once the body is sent, just before the reply is read; onPostExecute
				// removes it.
				mListNetworkAsyncTask.add(this);
				
				InputStream is = conn.getInputStream();
				
				// File mode truncates the file and rewrites it from the start with no resume, and
				// its progress always carries speed 0.
				if ( mDownloadPath != null ) {
					byte[] buffer = new byte[1024];
					int hasRead = 0;
					long length = 0;
					int oldProgress = 0;
					file = new RandomAccessFile(mDownloadPath, "rw");
					file.setLength(0);
					Log.d("cloud", "contentLength:"+ conn.getContentLength());
					while ((hasRead = is.read(buffer)) != -1) {
						file.write(buffer, 0, hasRead);
						length += hasRead;
						// With a Content-Length of 2000, 500 bytes read gives 25; an unknown
						// length of -1 gives negative values, so only the closing 100 is
						// published.
						int progress = (int)(((float)length/(conn.getContentLength()))*100);
						if ( progress > oldProgress ) {
							publishProgress(progress,0);
							oldProgress = progress;
						}
					}
					publishProgress(100,0);
					file.close();
				} else {
					// Stays null if reading fails, and onPostExecute reports that as a failed
					// request.
					responseBody = getBytesByInputStream(is);
				}
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if ( conn != null ) {
					conn.disconnect();
				}
				if ( file != null ) {
					try {
						file.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			
		result.put("responseBody", responseBody);
		return result;
	}
	
	@Override
	protected void onPostExecute(Map<String, Object> result) {
		super.onPostExecute(result);
		mListNetworkAsyncTask.remove(this);
		// In file mode, completion is signalled only by progress 100, and the callback is never
		// called.
		if ( mDownloadPath != null ) {
			return;
		}
		byte[] responseBody = (byte[])result.get("responseBody");
		
		if ( responseBody == null ) {
			Log.d("cloud", "net getDataOnResult null");
			if ( mDataMangerInterface != null ) {
				try {
					mDataMangerInterface.getDataOnResult(null);	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			Log.d("cloud", "net getDataOnResult:" + getStringByBytes(responseBody));
			if ( mDataMangerInterface != null ) {
				try {
					// Exceptions thrown by the callback are caught and printed.
					mDataMangerInterface.getDataOnResult(getStringByBytes(responseBody));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	private String getStringByBytes(byte[] bytes) {
		String text = "";
		try {
			text = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return text;
	}
	
	/**
	 * Reads until read returns a non-positive count and returns null if reading fails.
	 */
	private byte[] getBytesByInputStream(InputStream is) {
		byte[] bytes = null;
		BufferedInputStream bis = new BufferedInputStream(is);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(baos);

		byte[] buffer = new byte[8 * 1024];
		int length = 0;

		try {
			while ((length = bis.read(buffer)) > 0) {
				bos.write(buffer, 0, length);
			}
			bos.flush();
			bytes = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bytes;
	}
	
	/**
	 * Cancelled tasks get this call instead of onPostExecute, so their callbacks are not called
	 * and they are not removed from the list here; clearNetworkAsyncTaskList empties the list
	 * itself.
	 */
	@Override
    public void onCancelled() {

    }
	
	/**
	 * Disconnecting first ends reads that are blocked on the socket, which cancel(true) alone only
	 * interrupts at thread level; holding the lock keeps other threads from changing the list
	 * during the loop.
	 */
	public static void clearNetworkAsyncTaskList() {
		synchronized (mListNetworkAsyncTask) {
			for ( AsyncTask task : mListNetworkAsyncTask ) {
				if ( NetworkAsyncTask.class.isInstance(task)) {
					((NetworkAsyncTask)task).conn.disconnect();
				}
				task.cancel(true);
			}
			mListNetworkAsyncTask.clear();
		}
	}
	

}
