/*
 * Posts an update query as JSON and maps the reply to one of three callback statuses. It also runs
 * resumable downloads that several callers can share. requestUpdateImage sends its request through
 * NetworkAsyncTask. downloadFile starts a DownloadAsyncTask only when no download is running;
 * otherwise it just adds the caller's listener to mINotifyProgressList. One relay listener sends
 * progress to every listener in that list, and the list is emptied on completion or failure so the
 * next call can start a new transfer.
 */
package belrenor.http;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import belrenor.common.LogUtils;
import belrenor.http.entity.RequestUpdateImageEntity;
import belrenor.http.entity.ResponseUpdateImageEntity;

public class CloudUpdateVersionServer {
	private String URL_SERVER = "http://192.168.0.240:9090";
	/**
	 * Built once from the default base, so setServerAddress has to rebuild it; changing URL_SERVER
	 * alone would keep the old request URL.
	 */
	private String URL_REQUEST_NEW_VERSION = this.URL_SERVER + "/update";
	
	/**
	 * In this class, object is the parsed ResponseUpdateImageEntity for Succ and Failed, and null
	 * for ErrorNetwork.
	 */
	public interface CloudInterface {
		/**
		 * @param object object must be match to "status"
		 */
		void cloudCallback(CloudResponseStatus status, Object object);
	}
	
	public enum CloudResponseStatus {
		Succ, 
		Failed, 
		ErrorNetwork 
	}
	
	private static CloudUpdateVersionServer mClassCloudManager;
	
	/**
	 * Listeners waiting on the one running download; an empty list means no download is active.
	 */
	private List<INotifyProgress> mINotifyProgressList; 
	
	public CloudUpdateVersionServer(){
		
	}
    /**
     * The argument replaces the whole base, so it must include scheme, host and port; the request
     * URL becomes that base plus /update.
     */
    public void setServerAddress(String ipAddress) {
    	this.URL_SERVER = ipAddress;
    	URL_REQUEST_NEW_VERSION = URL_SERVER + "/update";
    }
	public static synchronized CloudUpdateVersionServer getInstance() {
		if (mClassCloudManager == null) {
			mClassCloudManager = new CloudUpdateVersionServer();
		}
		return mClassCloudManager;
	}
	
	public void requestUpdateImage(final CloudInterface cloudInterface, RequestUpdateImageEntity entity) {
		NetworkAsyncTask networkAsyncTask = new NetworkAsyncTask(new DataManagerInterface() {
			@Override
			public void getDataOnResult(
					String mResponseBody) {
				if ( cloudInterface != null && mResponseBody != null ) {
					// A body that cannot be parsed gives null and is reported like a network
					// error; errcode 0 is Succ, and any other code is Failed, still passing the
					// parsed entity.
					ResponseUpdateImageEntity info = (ResponseUpdateImageEntity)DataUtils.getObject(ResponseUpdateImageEntity.class, mResponseBody );
					if ( info == null ) {
						cloudInterface.cloudCallback( CloudResponseStatus.ErrorNetwork, null );
					} else if ( info.getErrcode() == 0) {
						cloudInterface.cloudCallback( CloudResponseStatus.Succ, info ); 
					}else {
						cloudInterface.cloudCallback( CloudResponseStatus.Failed, info );
					}
				} else {
					if ( cloudInterface != null ) {
						cloudInterface.cloudCallback( CloudResponseStatus.ErrorNetwork, null ); 
					}
				}
			}
		});
		networkAsyncTask.setUrl(URL_REQUEST_NEW_VERSION).setRequestType(NetworkAsyncTask.TYPE_POST).setRequestBody(DataUtils.beanToJson(entity)).execute();
	}
	
	public void downloadFile( INotifyProgress notifyUIProgress, final String downloadPath, final String requestUrl, int filesize) {
		downloadFile(null,notifyUIProgress,downloadPath, requestUrl, filesize);
	}
	
	public void downloadFile(final  CloudInterface cloudInterface, INotifyProgress notifyUIProgress, final String downloadPath, final String requestUrl, int filesize) {
		File file = new File(downloadPath);	
		// A partial file longer than the expected size cannot be resumed, so it is deleted and the
		// download starts from zero.
		if (file.length()>filesize){
			file.delete();			
		}
		long fileLen=file.length();
		if (fileLen==filesize && notifyUIProgress != null){
			notifyUIProgress.notifyProgress(100, 0);
			return;
		}
		if (mINotifyProgressList == null) {
			mINotifyProgressList = new ArrayList<INotifyProgress>(); 
		}
		
		LogUtils.d("wzw mINotifyProgressList:" + mINotifyProgressList.size());
		// Only the first caller starts a transfer; while it runs, later callers only get their
		// listener added, and their URL, path and cloudInterface are not used.
		if ( mINotifyProgressList.isEmpty() ) {
			mINotifyProgressList.add( notifyUIProgress );
			
			DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(new DataManagerInterface() {
				@Override
				public void getDataOnResult(
						String mResponseBody) {
					// Success comes as an empty string and is signalled only through progress 100;
					// null means the transfer failed, so the list is cleared to let a later call
					// retry.
					if ( mResponseBody == null ) {
						mINotifyProgressList.clear();
						if ( cloudInterface != null ) {
							cloudInterface.cloudCallback( CloudResponseStatus.ErrorNetwork, null );
						}
					} 
				}
			});
			INotifyProgress parentNotifyUIProgress = new INotifyProgress() {
				@Override
				public void notifyProgress(int progress, int speed) {
					if (progress == 100){
						for ( INotifyProgress pro : mINotifyProgressList ) {
							if (pro != null) {
								pro.notifyProgress(100, 0);		
							}
						}
						mINotifyProgressList.clear();
					}else{
						// Example: 400 bytes on disk, filesize 1000 and a task report of 50 give
						// (400 + 0.5 * 600) / 1000 * 100 = 70 for every listener.
						for ( INotifyProgress pro : mINotifyProgressList ) {
							// map progress of the remaining part onto progress of the whole file
							int actpro=(int) ((fileLen+((progress/100.0f)*(filesize-fileLen)))/filesize*100);
							if (pro != null) {
								pro.notifyProgress(actpro, speed);		
							}
						}
					}
				}
			};
			downloadAsyncTask.setUrl(requestUrl).setDownloadPath(downloadPath).setINotifyProgress(parentNotifyUIProgress).setFileSize(filesize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mINotifyProgressList.add( notifyUIProgress );
		}
	}
}
