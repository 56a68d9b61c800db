/*
 * Base fragment that keeps a handle on its host activity, carries its hidden state across
 * recreation, and reports screen size on configuration changes. onAttach stores the activity and
 * registers a receiver for ACTION_CONFIGURATION_CHANGED, and onDetach unregisters it. Each
 * broadcast reads the display's real size and passes it to onScreenSwitch. onCreate reapplies any
 * saved hidden flag, then calls onServiceConnected() and the setup hooks in a fixed order: view
 * group, handlers, events, strings. Whenever the fragment is shown, an activity that implements
 * IFragmentListener is given its tag.
 */
package belrenor.liba;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {
	public interface IFragmentListener {
		void setCurrentTag(String tag);
	}
	
	protected View mView;
	protected Activity mActivity;
	protected LayoutInflater mFlater;
	
	protected IFragmentListener mIFragmentListener;
	
	/**
	 * 用于判断Fragment是否已经已经隐藏，这可以用于判断Fragment 重建前的状态来确定重新显示时的状态。
	 */
	private final String HIDDEN = "hidden";
	
	protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Relies on mActivity, which is valid only between onAttach and onDetach, the same
			// span in which this receiver is registered.
			Display display = mActivity.getWindowManager().getDefaultDisplay();
			
			DisplayMetrics displayMetrics = new DisplayMetrics();//分辩率对象
			
			// getRealMetrics (API 17 and later, hence the NewApi suppression) gives the full
			// display size, including areas taken by system bars.
			display.getRealMetrics(displayMetrics);
			
			onScreenSwitch(displayMetrics.widthPixels, displayMetrics.heightPixels);
		}	
	};
	
	@Override  
    public void onHiddenChanged(boolean hidden) {  
        super.onHiddenChanged(hidden);
        
        // Only showing the fragment notifies the listener; hiding it reports nothing, and the
        // listener field is refreshed on each show.
        if (!hidden) {
	        if (mActivity instanceof IFragmentListener) {
	        	mIFragmentListener = (IFragmentListener)mActivity;
	        	mIFragmentListener.setCurrentTag(getTag());
	        }      
        }
    }  
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mActivity = activity;
		mFlater = LayoutInflater.from(activity);
		// This registration must be balanced by the unregisterReceiver in onDetach, otherwise the
		// activity leaks the receiver.
		activity.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mActivity.unregisterReceiver(mBroadcastReceiver);
	}
	
	public void onScreenSwitch(int width, int height) {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// savedInstanceState is non-null only on recreation. Example: if the fragment was hidden
		// when saved, the bundle holds true and a hide transaction is committed.
		if (savedInstanceState != null) {
			boolean isSupportHidden = savedInstanceState.getBoolean(HIDDEN);
			
			FragmentTransaction ft = this.getFragmentManager().beginTransaction();
			
			if (isSupportHidden) {
				ft.hide(this);
			} else {
				ft.show(this);
			}
			
			ft.commit();
		}
		
		// onServiceConnected() runs before the setup hooks, so it cannot use views or handlers
		// that those hooks create.
		onServiceConnected();
		
		setupViewGroup();
		setupUiHandlers();
		setupUiEvents();
		setupStrings();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// onCreate runs before this, so the view returned is whatever setupViewGroup assigned to
		// mView.
		return mView;
	}
	
	/** 
	 * 保存Fragment的是否隐藏信息
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Saves the current visibility so that onCreate can restore it when the fragment is
	    // recreated.
	    outState.putBoolean(HIDDEN, isHidden());
	}

	
	public abstract void setupViewGroup();
	
	/**
	 * 该函数中创建的变量必须是全局变量
	 * 对应findViewById函数的调用
	 */
	public abstract void setupUiHandlers();
	
	/**
	 * 事件函数的过滤函数
	 */
	public abstract void setupUiEvents();
	
	/**
	 * 该函数为获取应用程序资源定义的字符串的函数
	 * 例如resource.getString(R.string.xxxx)
	 */
	public abstract void setupStrings();

	/**
	 * 还原UI
	 */
	public abstract void restoreUi();
	
	/**
	 * 线程安全的还原UI
	 */
	public void safelyRestoreUi() {
		// Posts restoreUi to the UI thread, so any thread may call this while the fragment is
		// attached.
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				restoreUi();
			}
		});
	}
	
	protected void setOrientationSensor() {
		// Each orientation helper requests a change only when the requested orientation differs,
		// so repeated calls leave the activity untouched.
		if (mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); 
		}
	}
	
	protected void setOrientationSensorPortrait(){
		if (mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); 
		}
	}
	
	protected void setOrientationSensorLandScape(){
		if (mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); 
		}
	}
	
	/**
	 * 当服务绑定时所需执行的操作
	 * 该函数在onCreate()中被调用
	 */
	public void onServiceConnected() {
		
	}
	
	/**
	 * 当服务绑定时所需执行的操作
	 */
	public void onServiceConnected(Service service) {
		
	}
	
	/**
	 * 当服务解除绑定时需要执行的操作<br>
	 * 例如：定时器暂停等操作
	 */
	public abstract void onServiceDisconnecting();
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
