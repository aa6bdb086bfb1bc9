package com.obrovio.core.threads;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.obrovio.core.data.configuration.Synchronization;
import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.WebServiceManager;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.entities.DeviceInfo;
import com.obrovio.utils.DateTime;

import java.util.ArrayList;

/**
 * Periodic worker that caches a device status record every cycle and uploads cached records when
 * synchronization is automatic.
 */
public class SendDeviceInfoThread {
	
	static final int ONE_MINUTE_MS = 60000; 
	/**
	 * Ten minutes, 600000 ms; not read by the loop, which uses the configured frequency instead.
	 */
	static final int DEFAULT_SLEEP = ONE_MINUTE_MS * 10; //10 minutos, por defecto
	
	static AsyncThread mSyncThread;
	static Context mContext;
	static int mActiveChannel = 1;
	
	/**
	 * Keeps the context for later network and location calls, stops the running worker, if any, and
	 * starts a new one.
	 */
	public static void start (Context context) throws Exception {
				
		mContext = context;
		stop();

		try {
			mSyncThread = new AsyncThread(true);
			mSyncThread.start();			
		} catch (Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Interrupting ends the loop whether it is sleeping or not, since sleep throws
	 * InterruptedException.
	 */
	public static void stop(){
		if (mSyncThread != null){
			mSyncThread.interrupt(); 
		}
	}

	public static boolean isEnabled(){
		if (mSyncThread != null){
			return mSyncThread.isEnabled();
		} else {
			return false;
		}
	}
			
	private static class AsyncThread extends Thread {
		
		boolean mEnabled = false;
		
		public AsyncThread(){}
		
		public AsyncThread(boolean enabled){
			mEnabled = enabled;
		}		
		
		public boolean isEnabled(){
			return mEnabled;
		}
		
		public void run(){

			Log.d("SendDeviceInfoThread","Hilo de env\u00edo de estado iniciado.");

			try {
				while(true){
					Log.d("SendDeviceInfoThread","Hilo de env\u00edo de estado.");
					
					// The configured frequency is in minutes; the long cast keeps large values
					// from overflowing int, e.g. 10 gives 600000 ms.
					long sDelay = Global._Config.getSendDeviceInfoFrequency() * (long) ONE_MINUTE_MS;
										
					//Actualizar caché de las informaciones
					saveDeviceInfo();
					
					if(Global._Config.getSynchronization().getType() == Synchronization.SyncronizationType.Automatic) {
						send();
					}

					// The enabled flag is checked only after the sleep, so a cycle always runs at
					// least once.
					sleep(sDelay);
					if (mEnabled == false) break; 
				}
			} catch (InterruptedException e) {
				mEnabled = false;
			}
			
			Log.d("SendDeviceInfoThread","Hilo de env\u00edo de estado finalizado.");
		}		
	}		
	

	private static void saveDeviceInfo (){
		DatabaseManager dbManager = Global.getDatabaseManager();
		DeviceInfo di = getDeviceInfo ();
		
		dbManager.insertDeviceInfo(di);
	}	
	
	/**
	 * Sends cached records one by one; on the first failure it stops, leaving the rest for the
	 * next cycle.
	 */
	private static void send () {

		if(NetworkManager.isNetworkAvailable(mContext) && Global._Credentials != null ) {
			WebServiceManager wsManager = Global.getWebServiceManager();
			DatabaseManager dbManager = Global.getDatabaseManager();
			
			ArrayList<DeviceInfo> deviceInfos = dbManager.getDeviceInfoList();
			
			if(deviceInfos != null) {				
				boolean isSent = false;
				for(DeviceInfo deviceInfo : deviceInfos){
					isSent = false;
					try {
						isSent = wsManager.sendDeviceInfo(Global._Token, deviceInfo);
					} catch (Exception ex) {
						ex.printStackTrace();
						// A failed send is retried once with a fresh login token; a null token
						// counts as not sent.
						try {
							Global._Token = ServiceManager.doLogin(Global._Credentials);
							if(Global._Token != null){
								isSent = wsManager.sendDeviceInfo(Global._Token, deviceInfo);
							} else {
								Log.d("SendDeviceInfo","Credenciales incorrectas");
							}
						} catch (Exception ex2) {
							AMPLogManager.warn(ex2.getLocalizedMessage());
							ex2.printStackTrace();							
						}						
					} 
					
					//Limpiamos lo ultimo guardado
					if (isSent){
						// Each successful send removes the last stored record, not the one just
						// sent, so removal assumes the list order matches.
						dbManager.deleteLastDeviceInfo();						
					} else {
						break;
					}
				}
			}
		}
	}	
	
	private static DeviceInfo getDeviceInfo() {
		
		double latitude = 0;
		double longitude = 0;
		double speed = 0;		
		
		long availableSpace = 0;
		int storage = 0;
		int batteryLevel = 0;
		long usedRAM = 0;
		String amPlus = "", imei="";
				
 		// Coordinates stay 0 when no location is returned; speed is always 0.
 		Location currentLocation = GeoLocationHelper.getLocationManager(mContext).getLocation(10); 
 		if(currentLocation!=null) {
 			latitude = currentLocation.getLatitude();
 			longitude = currentLocation.getLongitude();
 		}
 		 
 		imei = DeviceUtil.getDeviceID(mContext);
 		ActivityManager.MemoryInfo memoryInfo = DeviceUtil.getMemoryInfo(mContext);
 		
 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
 			// Both values are already in MB here, from getMemoryInfo, so the difference is used
 			// RAM in MB.
 			usedRAM = memoryInfo.totalMem - memoryInfo.availMem;
 		}
 		
 		availableSpace = FilesUtil.getFileSystemSize();
 		// Free bytes on the system partition divided by 1024, giving KB.
 		storage = (int) (availableSpace / 1024);
 		batteryLevel = Global.BatteryLevel;
 		 		 		 		 		 		
 		amPlus = DateTime.getAMPlusDateTime();
				 		
		return new DeviceInfo(storage, batteryLevel, amPlus, imei, "", usedRAM, longitude, latitude, speed);
	}	
}
