/*
 * Static helpers that report the device's IPv4 addressing as dotted strings: every non-loopback
 * IPv4 address across network interfaces, the Wi-Fi connection's own address, and the DHCP
 * netmask, gateway and first DNS server, plus a random local command port. The Wi-Fi integers are
 * read low byte first, so the low byte becomes the first octet in both formatting paths.
 */
package tw.com.quarotor.gvwelcome.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class WifModuleUtil {

	/**
	 * Returns an empty set if interface enumeration throws; the HashSet drops duplicate addresses
	 * and keeps no order.
	 */
	public static Set<String> getLocalIpAddress() {
		Set<String> localIp = new HashSet<String>();
        try {
            for (Iterator it = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); it.hasNext();) {
                NetworkInterface networkinterface = (NetworkInterface) it.next();
                for (Iterator iterator = Collections.list(networkinterface.getInetAddresses()).iterator(); iterator.hasNext();) {
                    InetAddress inetaddress = (InetAddress) iterator.next();
                    if (!inetaddress.isLoopbackAddress() && (inetaddress instanceof Inet4Address))
                    	localIp.add(inetaddress.getHostAddress());
                }
            }
        }
        catch (SocketException socketexception) {
            socketexception.printStackTrace();
        }
        return localIp;
    }
	

	public static String getLocalIpAddress_new(Context context){
		
		try{

			WifiManager wifiManager = (WifiManager)(context.getApplicationContext()).getSystemService(Context.WIFI_SERVICE);
		    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		    int ip = wifiInfo.getIpAddress();

		    // Latin digits whatever the device's language, so that the string is an address.
		    String ipString = String.format(
		    		Locale.US,
		    		"%d.%d.%d.%d",
		        (ip & 0xff),
		        (ip >> 8 & 0xff),
		        (ip >> 16 & 0xff),
		        (ip >> 24 & 0xff));


		    return ipString;
		    
		}catch(Exception e){
			e.printStackTrace();
		}
		// Null is returned only when reading the Wi-Fi state throws.
		return null;
		
	}
	
	static final int DEFAULT_BASE_UPNPSEARCH_SRC_PORT = 65000;
	
	public static int getLocalCMDPort(){
	
		//Math.random() returns 0.0 (include) to 1.0 (exclude)
		//--(if no this part, will get result 65000)
		int dynamic_port = 1 + (int)(Math.random() * (100.0d));
		// The result always lies from 65001 to 65100, and separate calls can return the same port.
		int localPort = DEFAULT_BASE_UPNPSEARCH_SRC_PORT + dynamic_port;
		return localPort;
		
	}

    public static String getWifiMaskInfo(Context context) {
        WifiManager wifiManager = (WifiManager)(context.getApplicationContext()).getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        return intToIp(dhcpInfo.netmask);
    }

    public static String getWifiGatewayInfo(Context context) {
        WifiManager wifiManager = (WifiManager)(context.getApplicationContext()).getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        return intToIp(dhcpInfo.gateway);
    }

    /**
     * Only the first DNS server is reported, and a zero field formats as 0.0.0.0.
     */
    public static String getWifiDNSInfo(Context context) {
        WifiManager wifiManager = (WifiManager)(context.getApplicationContext()).getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        return intToIp(dhcpInfo.dns1);
    }

    public static String intToIp(int i) {
        // Concatenation runs left to right, so each shift moves the next byte down before masking;
        // 0x00FFFFFF gives 255.255.255.0.
        return (i & 0xFF ) + "." +
                (( i >>>= 8 ) & 0xFF) + "." +
                (( i >>>= 8 ) & 0xFF) + "." +
                (( i >>>= 8 ) & 0xFF);
    }
}
