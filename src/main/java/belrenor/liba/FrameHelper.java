/*
 * Base for view groups that are driven directly by an activity rather than a fragment, plus
 * control of the system bars. The constructor caches the resources and an inflater, then calls
 * setupViewGroup, setupUiHandlers, setupUiEvents and setupStrings in that order; subclasses build
 * mView in these calls. StartAutoHideBar uses immersive sticky flags on KitKat and later. Below
 * KitKat it runs a Timer that, every three seconds, posts a task to the UI thread to hide the bars
 * again. StopAutoHideBar shows the bars and, below KitKat, cancels and drops that timer and its
 * task.
 */
package belrenor.liba;

import android.app.Activity;
import android.app.Service;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

public final class FrameHelper {
	
	
	/**
     * 视图组(Frame)的基类：
     *         设置ViewGroup，并在与服务绑定或解除绑定时执行相应操作。
     */
	public static abstract class AbsFrame {	
		
		/** 取得Activity中的资源 */
		protected final Resources mResource;
		/** 在子类中实例化必须使用Activity来实例化 */
		protected final LayoutInflater mFlater;
		protected final Activity mActivity;
		
		protected ViewGroup mView;
		
		public AbsFrame(final Activity activity) {
			// Passes a null view, so setupViewGroup must assign mView itself.
			this(activity, null);
		}
		
		public AbsFrame(final Activity activity, ViewGroup view) {
			mActivity = activity;
			mResource = activity.getResources();
			mFlater = LayoutInflater.from(mActivity);
			// Only a starting value; setupViewGroup, called below, may replace it.
			mView = view;
			
			// For an activity that is already destroyed, none of the setup methods run and mView
			// stays as passed in (from API 17, which first tells whether it is destroyed). The
			// setup methods are called before the subclass constructor body and its field
			// initializers run. Fields assigned here can therefore be
			// overwritten by those initializers.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
				return;
			}
			
			setupViewGroup();
			setupUiHandlers();
			setupUiEvents();
			setupStrings();
		}
		
		/**
		 * Null if no view was passed in and setupViewGroup assigned none.
		 */
		public final ViewGroup getViewGroup() {
			 return mView;
		}
		
		/**
		 * 设置ViewGroup
		 */
		public abstract void setupViewGroup();
		
		/**
		 * 该函数中创建的变量必须是全局变量
		 * 对应findViewById函数的调用
		 */
		public abstract void setupUiHandlers();
		
		/**
		 * 事件函数的过滤函数
		 * 包括各种View的设置
		 */
		public abstract void setupUiEvents();
		
		/**
		 * 该函数为获取应用程序资源定义的字符串的函数
		 * 例如resource.getString(R.string.xxxx)
		 */
		public abstract void setupStrings();
		
		/**
		 * 重建View内容后更新界面。
		 * @param bAttached 该参数用于重构View内容时用，当该界面在重新创建View前是isAttached状态时为true
		 * <br>外部调用时只需写restoreUi()即可
		 */
		public void restoreUi(boolean bAttached) {
			
		}
		
		/**
		 * 外部调用时只需写restoreUi()即可
		 */
		public void restoreUi() {
			
		}
		
		/**
		 * 线程安全的还原UI
		 */
		public void safelyRestoreUi() {
			// Calls the no-argument restoreUi(), not restoreUi(boolean).
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					restoreUi();
				}
			});
		}
		
		/**
		 * 当Activity与Service解除绑定时需要进行的操作 <br>
		 * 例如：于此函数中停止定时器。
		 */
		public abstract void onServiceDisconnecting();
		
		/**
		 * 当Activity与Service绑定后需要进行的操作 <br>
		 * 例如：于此函数中开始某个服务
		 */
		public abstract void onServiceConnected(final Service service);
		
		public void StartAutoHideBar()
		{
	    	// From KitKat, immersive sticky mode lets swiped-in bars hide again by themselves, so
	    	// no timer is needed.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
		    	mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE		
	                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY 
	                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
	    	}else{
	    		// A timer from an earlier call is ended first, so only one timer hides the bars.
	    		if (mHideBarTimer != null) {
	    			mHideBarTimer.cancel();
	    		}
	    		mHideBarTimer = new Timer();
	            mHideBarTimerTask = new HideBarTimerTask();
	        	// Delay 0 and period TIMER_PERIOD: the bars are hidden at once and then again at
	        	// 3000, 6000, 9000 ms and so on, undoing any user reveal.
	        	mHideBarTimer.schedule(mHideBarTimerTask, 0, HideBarTimerTask.TIMER_PERIOD);
	    	}
			
		}
		
		public void StopAutoHideBar()
		{
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
	    		mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	    	}
	    	else
	    	{
				// Both the task and the timer are cleared and set to null, so a later
				// StartAutoHideBar creates fresh ones.
				if (mHideBarTimerTask != null) {
	    			mHideBarTimerTask.cancel();
	    			mHideBarTimerTask = null;
	    		}
	    		
	    		if (mHideBarTimer != null) {
	    			
	    		   // purge drops cancelled tasks from the queue before cancel ends the timer
	    		   // thread.
	    		   mHideBarTimer.purge();
	    		   mHideBarTimer.cancel();
	    		   mHideBarTimer = null;
	    		}
	
	    	    Log.e("FrameHelper", "StopAutoHideBar");
						
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					mView.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
				}
				else{
					mView.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
				}
	    	}
		}
		
		/**
		 * Used only below KitKat; both stay null on newer systems.
		 */
		private Timer mHideBarTimer;
		private HideBarTimerTask mHideBarTimerTask;
		
    	/**
    	 * An inner (non-static) class, so it reaches the enclosing frame's mActivity and mView.
    	 */
    	final class HideBarTimerTask extends TimerTask {
			public static final int TIMER_PERIOD = 3000;

			private HideBarTimerTask() {}

			@Override
			public void run() {
				// Timer tasks run on the timer's own thread, but view flags must be set on the UI
				// thread, hence runOnUiThread.
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
					    Log.e("FrameHelper", "HideBarTimerTask");

						// Flags by API level: Jelly Bean and later also hide the status bar, Ice
						// Cream Sandwich hides only navigation, and older systems use
						// STATUS_BAR_HIDDEN.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
							mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							        | View.SYSTEM_UI_FLAG_FULLSCREEN);
					    }
						else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
							mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					    }
						else{
							mView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
					    }
					}
				});
			}
			
		}
			
	}
}
