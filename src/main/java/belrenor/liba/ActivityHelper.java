/*
 * Groups setup contracts for activities and a base activity that binds to a local service.
 * ActivityWithService builds a SimpleServiceConnection in setupService and binds with
 * BIND_AUTO_CREATE to the class given by getServiceClass. When the connection comes up, the bound
 * SimpleService is cast to ServiceType, stored, and onServiceConnected is called. onDestroy calls
 * onServiceDisconnecting and then unbinds, but only if setupService created a connection.
 * getService returns null until the connection callback has run.
 */
package belrenor.liba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class ActivityHelper {
	public static interface IActivity {	
		/**
		 * 从资源文件中读取设置文本
		 */
		public void setupStrings();
		
		/**
		 * 初始化程序的各个视图
		 */
		public void setupLayout();
		
		/**
		 * 初始化窗口句柄
		 * 例如：findViewById()等方法
		 */
		public void setupUiHandlers();
		
		/**
		 * 初始化窗口事件
		 */
		public void setupUiEvents();
		
		/**
		 * 初始化并设置各对话框
		 */
		public void setupDialogs();
	}

	public static enum ActivityStatus {
		shown,
		paused,
		destroyed,
	}
	
	public static interface IOrientationActivity {
		/**
		 * 设置屏幕方向
		 */
		public void setOrientation(int orientation);
	}
	
	public static abstract class ActivityWithService<ServiceType> extends Activity {
		private ServiceHelper.SimpleServiceConnection mConnection;
		/**
		 * Package-private and assigned only from the OnConnected callback, so it stays null from
		 * onCreate until binding completes.
		 */
		ServiceType mRefService;	
		
		public abstract Class<ServiceType> getServiceClass();
		
		/**
		 * 取得Service
		 * @return Service
		 */
		public final ServiceType getService() {
			return mRefService;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			unsetupService();
		}
		
		/**
		 * 设置Service。<br>
		 * 在这里将Service和Activity绑定。
		 * 此方法一般在onCreate()中调用
		 */
		public final void setupService() {
			
			Log.i("ActivityWithService<ServiceType>", "setupService()");
			
			
			mConnection = new ServiceHelper.SimpleServiceConnection();
			mConnection.setOnConnected(new ServiceHelper.SimpleServiceConnection.OnConnected() {
				@Override
				public void onEvent(ServiceHelper.SimpleService service) {
					
					Log.i("ActivityWithService<ServiceType>  SimpleServiceConnection.OnConnected()", "onEvent(SimpleService service)");
					
					// The cast to a type parameter is erased, so a bound service that is not
					// really a ServiceType fails only later, where it is used as one.
					mRefService = (ServiceType)service;
					onServiceConnected();
				}			
			});
			
			

			
			Intent intent = new Intent(this, getServiceClass());
			Log.i("ActivityWithService<ServiceType> ", "setupService() bindService");
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
		
		/**
		 * 解除Service的绑定。<br>
		 * 在onDestroy()中调用
		 */
		private final void unsetupService() {
			
			Log.i("ActivityWithService<ServiceType>", "unsetupService()");
			
			// Runs even when setupService was never called, so subclasses must cope with
			// getService() returning null here.
			onServiceDisconnecting();

			// mConnection is null if setupService never ran; unbindService on a connection that
			// was never bound throws IllegalArgumentException, which this check avoids.
			if(mConnection != null) {
				
				Log.i("ActivityWithService<ServiceType> ", "unsetupService() unbindService");
				unbindService(mConnection);

			}
		}
		/**
		 * 当Activity和Service已经绑定后执行。
		 */
		public abstract void onServiceConnected();
		
		/**
		 * 当Activity即将断开和Service的绑定。 <br>
		 * 子类可在此方法中释放资源、停止定时器等操作。
		 */
		public abstract void onServiceDisconnecting();
	}
	
}
