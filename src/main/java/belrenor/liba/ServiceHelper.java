/*
 * Supports in-process (local) service binding. SimpleService returns a LocalBinder from onBind,
 * whose getService hands back the service instance itself. SimpleServiceConnection casts the
 * binder it receives to LocalBinder, marks itself bound and passes the service to its OnConnected
 * handler. On a disconnect callback it clears the flag and calls OnDisconnected.
 */
package belrenor.liba;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public final class ServiceHelper {
	public static class SimpleService extends Service {
	    /**
	     * One binder per service instance, returned to every client that binds.
	     */
	    private final IBinder mBinder = new LocalBinder();
	
	    public final class LocalBinder extends Binder {
	    	public SimpleService getService() {
	   
	    		Log.i("SimpleService.LocalBinder", "getService()");
	    		return SimpleService.this;
	    	}
	    }
	
	    @Override
		public final IBinder onBind(Intent intent) {
	    	   	
	    	Log.i("SimpleService", "onBind(Intent intent)");
	        return mBinder;
	    }
	}

	public final static class SimpleServiceConnection implements ServiceConnection {
		public interface OnConnected {
			public void onEvent(final SimpleService service);
		}
		
		public interface OnDisconnected {
			public void onEvent();
		}
		
	    private OnConnected mOnConnected;
	    private OnDisconnected mOnDisconnected;
	    private boolean mIsBound = false;
	    
	    public final void setOnConnected(OnConnected handler) {
	    	mOnConnected = handler;
	    }
	    
	    public final void setOnDisconnected(OnDisconnected handler) {
	    	mOnDisconnected = handler;
	    }
	    
	    public final boolean isBound() {
	    	return mIsBound;
	    }
	
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	    	
	    	Log.i("SimpleServiceConnection", "onServiceConnected(ComponentName className, IBinder binder)");
	        
	    	// The cast holds only for a SimpleService in the same process; any other binder throws
	    	// ClassCastException here.
	    	SimpleService.LocalBinder lb = (SimpleService.LocalBinder) binder;

	        // Set before the handler runs, so isBound() is already true inside OnConnected.
	        mIsBound = true;
	        
	        if (mOnConnected != null) {
	        	mOnConnected.onEvent(lb.getService());
	        }
	    }
	
	    public void onServiceDisconnected(ComponentName className) {
	    	
	    	Log.i("SimpleServiceConnection", "onServiceDisconnected(ComponentName className, IBinder binder)");
	        // Android calls onServiceDisconnected only when a live connection is lost, such as
	        // when the service process dies, not on unbindService; a normal unbind leaves mIsBound
	        // true.
	        mIsBound = false;
	        
	        if (mOnDisconnected != null) {
	        	mOnDisconnected.onEvent();
	        }
	    }
	}

}
