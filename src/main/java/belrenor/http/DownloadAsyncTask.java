/*
 * Downloads a file on a background thread and resumes it. It asks only for the bytes after what is
 * already on disk, appends them, and publishes percent and speed. Callers configure the task
 * through the chained setters and then execute it. onProgressUpdate passes progress to the
 * INotifyProgress on the UI thread. The result map holds an empty string on success and null after
 * any exception, and onPostExecute passes that value to getDataOnResult.
 */
package belrenor.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadAsyncTask extends AsyncTask<String, Integer, Map<String, Object>> {

	public String NETWORK_URL = "http://classcloud/cloud_api";
	
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	public int mTimeOut = 30*1000;
    
    
    private final boolean DEBUG = true;
    
    private String mRequestType = "GET";
    
    private String mRequestProperty = "application/x-www-form-urlencoded";
    
    private DataManagerInterface mDataMangerInterface;
    
    private String mDownloadPath;
    
    /**
     * Size of the complete file; it sets the last byte of the requested range.
     */
    private int mFileSize;
    
    private INotifyProgress mINotifyProgress;

    HttpURLConnection conn = null;
    
	public DownloadAsyncTask(DataManagerInterface dataMangerInterface) {
		super();
		mDataMangerInterface = dataMangerInterface;
	}
	
	public DownloadAsyncTask setINotifyProgress(INotifyProgress INotifyProgress) {
		mINotifyProgress = INotifyProgress;
		return this;
	}
	
	public DownloadAsyncTask setUrl(String url) {
		this.NETWORK_URL = url;
		return this;
	}
	
	public DownloadAsyncTask setDownloadPath(String path) {
		this.mDownloadPath = path;
		return this;
	}
	
	public DownloadAsyncTask setFileSize(int size) {
		this.mFileSize = size;
		return this;
	}
	
	@Override
    public void onProgressUpdate(Integer... values) {
		if ( mINotifyProgress != null ) {
			// values is always the pair (percent, bytes per second) published by doInBackground.
			int progress = values[0];	
			int speed=values[1];
			Log.d("cloud", "onProgressUpdate: progress " + progress);
			mINotifyProgress.notifyProgress(progress,speed);
		}
	}
	@Override
	protected Map<String, Object> doInBackground(String... params) {
		Map<String, Object> result = new HashMap<String, Object>();
		URL url = null;
		conn = null;
		RandomAccessFile file = null;
		try {
			// resume: append to what is already on disk and request only the rest; a server that
			// ignores the range sends the whole file, which then replaces what is on disk
			file = new RandomAccessFile(mDownloadPath, "rw");
			int currentFileSize = (int) file.length();
			file.seek(currentFileSize);
			
			// Example: 400 bytes on disk and mFileSize 1000 send Range bytes=400-999.
			long endPos = mFileSize - 1;

			url = new URL(NETWORK_URL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(mRequestType);
			conn.setConnectTimeout(mTimeOut);
			conn.setReadTimeout(mTimeOut);
			Log.d("cloud", "doInBackground: conn " + conn);
			conn.setRequestProperty("Range", "bytes=" + currentFileSize + "-" + endPos);
			conn.setRequestProperty("Content-Type", mRequestProperty);
			InputStream is = conn.getInputStream();
			
			int code = conn.getResponseCode();
			if ( code == HttpURLConnection.HTTP_OK ) {
				file.setLength(0);
			}
			
			Log.d("cloud", "doInBackground: conn, code:" + code +
					" currentFileSize:" + currentFileSize + 
					" endPos:" + endPos);
			
			byte[] buffer = new byte[1024];
			int hasRead = 0;
			long length = 0;
			int oldProgress = 0;
			Log.d("cloud", "contentLength:"+ conn.getContentLength());
			long startMillis=System.currentTimeMillis();
			
			while ((hasRead = is.read(buffer)) != -1) {
				file.write(buffer, 0, hasRead);
				length += hasRead;
				// Progress is measured against this response's Content-Length, so when resuming it
				// covers only the remaining part: 300 of 600 bytes gives 50. An unknown length of
				// -1 makes the value negative, so only the final 100 is published.
				int progress = (int)(((float)length/(conn.getContentLength()))*100);
				if ( progress > oldProgress ) {
					long curMillis=System.currentTimeMillis();
					// Average bytes per second since the transfer began; it is sent only when the
					// percent rises.
					int speed=(int)(length/((curMillis-startMillis)/1000.0f));
					publishProgress(progress,speed);
					oldProgress = progress;
				}
			}
			// Sent on success even if no step before it was, so listeners see completion before
			// the task ends.
			publishProgress(100,0);
			file.close();
			result.put("responseBody", "");
		} catch (Exception e) {
			result.put("responseBody", null);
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
		return result;
	}
	
	@Override
	protected void onPostExecute(Map<String, Object> result) {
		super.onPostExecute(result);
		Object responseBody = result.get("responseBody");
		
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
			Log.d("cloud", "net getDataOnResult:" + responseBody);
			if ( mDataMangerInterface != null ) {
				try {
					mDataMangerInterface.getDataOnResult((String)responseBody);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Decodes as UTF-8; the empty default is returned only if that charset is reported
	 * unsupported.
	 */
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
	 * Reads the stream to its end into memory, returns null if a read fails, and closes the
	 * streams either way.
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

}
