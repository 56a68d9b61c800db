/*
 * Static helpers that find a network interface by name prefix and read its IPv4 address, its MAC
 * address, or the BSSID of the connected Wi-Fi network. The interface lookups walk
 * NetworkInterface.getNetworkInterfaces and accept an "eth" or "wlan" interface only if it has a
 * non-loopback IPv4 address and getLocalIpV4IntLEByNetInterface gives a nonzero value for it. That
 * value comes from the first such address, converted by Conv.ipv4StrToIntLE. The lookups print a
 * SocketException and return null instead of throwing.
 */
package belrenor.liba;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

import belrenor.libj.Conv;

public final class NetworkHelper {

	/**
	 * 获取wifi管理对象
	 * @param context 当前上下文环境
	 * @return 返回WifiManager类型的wifi管理对象
	 */
	public static WifiManager getWifiManager(final Context context) {
		return (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}
	
	public static NetworkInterface getNetInterfaceEth() {
        String name = null;
        
        try { 
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) { 
            	NetworkInterface ni = en.nextElement(); 
            	
            	// Matched by prefix, so "eth0" and "eth1" both qualify; the first match in
            	// enumeration order wins.
            	name = ni.getName();
            	
                if (name.startsWith("eth")) { 
           			for (Enumeration<InetAddress> enIp = ni.getInetAddresses(); enIp.hasMoreElements();) {
                           InetAddress inet = enIp.nextElement();
                           
                           // The nonzero test rescans the whole interface rather than this inet,
                           // so it asks whether the interface's first usable IPv4 address converts
                           // to a nonzero value.
                           if (!inet.isLoopbackAddress() && inet instanceof Inet4Address 
                        		   && (0 != NetworkHelper.getLocalIpV4IntLEByNetInterface(ni))
                        		   
                        	) {
                        	   
                        	   return ni;
                           }
                       }
                }
            } 
        } 
        catch (SocketException e) {
        	e.printStackTrace(); 
        } 
        
        // Reached when no interface qualifies or a SocketException occurred.
        return null;
	}
	
	/**
	 * 取得本地无线wifi网络接口
	 */
	public static NetworkInterface getNetInterfaceWifi() {
		String name = null;
		
        try { 
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) { 
                NetworkInterface ni = en.nextElement();
                
                name = ni.getName();
                
                if (name.startsWith("wlan")) {
                        for (Enumeration<InetAddress> enIp = ni.getInetAddresses(); enIp.hasMoreElements();) {
                               InetAddress inet = enIp.nextElement();
                               if (!inet.isLoopbackAddress() && inet instanceof Inet4Address
                                		   &&  (0 != NetworkHelper.getLocalIpV4IntLEByNetInterface(ni))
                            		   
                            	) {
                            	   
                            	   return ni;
                               }
                       }   
                }
            } 
        } 
        catch (SocketException e) {
        	e.printStackTrace(); 
        } 
		
		return null;
	}
	
	/**
	 * Tries a "wlan" interface with the same address test first. Only if none qualifies does it
	 * fall back to the first "eth" interface.
	 */
	public static NetworkInterface getNetInterface() {
		
		String name = null;
		
        try { 
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) { 
                NetworkInterface ni = en.nextElement();
                
                name = ni.getName();
                
                if (name.startsWith("wlan")) {
                        for (Enumeration<InetAddress> enIp = ni.getInetAddresses(); enIp.hasMoreElements();) {
                               InetAddress inet = enIp.nextElement();
                               if (!inet.isLoopbackAddress() && inet instanceof Inet4Address	
                            		   &&  (0 != NetworkHelper.getLocalIpV4IntLEByNetInterface(ni))
                            		   
                            	) {
                            	   
                            	   return ni;
                               }
                       }   
                }
            } 
        } 
        catch (SocketException e) {
        	e.printStackTrace(); 
        } 
        
        
        try { 
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) { 
                NetworkInterface ni = en.nextElement();
                
                name = ni.getName();
                
                // The fallback has no address check, so an "eth" interface without an IPv4 address
                // is still returned.
                if (name.startsWith("eth")) {
                	
                	return ni;
                }
            } 
        } 
        catch (SocketException e) {
        	e.printStackTrace(); 
        }
        
        return null;
	}
	
	public static int getLocalIpV4IntLEByNetInterface(NetworkInterface ni) {
        // 0 stands for "none": a null interface or no non-loopback IPv4 address; the lookups above
        // reject interfaces that yield 0.
        int ip = 0;
        
        if (null == ni) {
        	
        	return ip;
        }
        	
        Enumeration<InetAddress> enIp = ni.getInetAddresses(); 
        while(enIp.hasMoreElements()) {
             InetAddress inet = enIp.nextElement();
             // Only the first non-loopback IPv4 address counts; the break ignores any later ones.
             if (!inet.isLoopbackAddress() && inet instanceof Inet4Address) {
            	 Log.d("inet", inet.getHostAddress());

            	ip = Conv.ipv4StrToIntLE(inet.getHostAddress());
                break;
            }
        }
       
        return ip;	
	}	
	
	public static String getLocalMacAddressByNetInterface(NetworkInterface ni) {
                
        // Stays null for a null interface or when reading the hardware address throws.
        String sMac = null;
        
        if (null == ni) {
        	
        	return sMac;
        }
        
        try {
        	
			byte[] mac = ni.getHardwareAddress();
			
			sMac = Conv.macBytesToStr(mac);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		
		return sMac;	
	}
	
	/**
	 * 获取连接wifi的mac地址
	 * @param context android上下文对象
	 * @return 连接wifi的mac地址
	 */
	public static String getConnectedWifiMacAddress(final Context context) {
		// Finds the connected network's BSSID in the current scan results and returns it only if
		// it appears there.
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		List<ScanResult> wifiList = null;
		WifiInfo info = null;
		String connectedWifiMacAddress = null;
		
		if (wifi != null) {
			wifiList = wifi.getScanResults();
			info = wifi.getConnectionInfo();
			
			if (wifiList != null && info != null) {
				for (int i = 0; i < wifiList.size(); i++) {
					ScanResult result = wifiList.get(i);
					// A null BSSID means there is no current connection, so the loop stops and the
					// result stays null.
					if (info.getBSSID() == null) {
                        break;
                    }
					// Example: if the connected access point is missing from the latest scan list,
					// nothing matches and null is returned.
					if (info.getBSSID().equals(result.BSSID)) {
						connectedWifiMacAddress = result.BSSID;
		            }
				}			
			}
		}
		
		return connectedWifiMacAddress;
	}
}
