/*
 * Lets the user browse a WebDAV folder served over Wi-Fi by a device, pick data files and import
 * them as measurements. onResume checks that Wi-Fi is on, ConnectToGarderixWifi joins the network
 * named in settings (directly or through ConnectToWifiTask), and onNetworkConnected builds one
 * shared HttpClient and starts WebDAVDataTask, which lists the folders and .TTD files of the
 * folder held in host. Clicking a folder, the up entry or back moves host down or up and relists
 * it. The import button leads through a profile choice to copyFilesFromUSB, whose FileCopyTasks
 * download each selected file, parse it in createMeasurementFromFile and show one summary when all
 * are done. onDestroy drops the device network and re-enables the others.
 */
package de.garderix.terratestapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.garderix.terratestapp.data.Measurement;
import de.garderix.terratestapp.data.MeasurementData;
import de.garderix.terratestapp.data.MeasurementProfile;
import de.garderix.terratestapp.module.GarderixEngine;
import de.garderix.terratestapp.module.SettingsEngine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.DavMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertySet;

/**
 * Serves as the list adapter's callback (enableImportButton) and as the profile-selection
 * interface; host, rootPath, client, progress and the copy counters are shared between its UI
 * handlers and its background tasks.
 */
public class ImportDataActivity extends AbstractActivity implements
		ImportDataAdapter.ImportDataAdapterCallback, MeasurementProfileAdapterInterface {
	private static final String TAG = "ImportDataActivity";
	/**
	 * Built once in onNetworkConnected; WebDAVDataTask and every FileCopyTask send their requests
	 * through it.
	 */
	HttpClient client;
	 private Button fileImport;
		private ListView fileList;
		private ImportDataAdapter listAdapter;
		 /**
		  * Backing list of the adapter; it is replaced only in WebDAVDataTask.onPostExecute, on
		  * the main thread.
		  */
		 private List<FileSelection> fileEntries = new ArrayList<FileSelection>();
		/**
		 * rootPath is the top folder, set once in onCreate from the setting pref_wifi_card_url (this
		 * address is its default). host is the folder currently listed and always ends with '/'.
		 * Both start equal.
		 */
		private String rootPath = "http://172.25.63.1/myconnect/";
		private String host = "http://172.25.63.1/myconnect/";
	   /**
	    * Holds whichever progress dialog was shown last; connecting and listing each assign a new
	    * one, and onPause and onDestroy dismiss it if it is still showing.
	    */
	   ProgressDialog progress;
	   /**
	    * Copy summary state: FileCopyTask's constructor resets all four, and its onPostExecute
	    * counts finished, inserted and duplicate files against totalFiles.
	    */
	   int copyTasksDone;
	   int totalFiles;
	   int numFilesCopied; 
	   int numFilesExists;

	/**
	 * Only logs the detailed state carried by network-state broadcasts; it changes no field.
	 */
	final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				Log.d("TTS", networkInfo.getDetailedState().toString());
			}
		}
	};

	@Override
	protected void onDestroy() {
	
	super.onDestroy();
	if(progress != null && progress.isShowing())
		progress.dismiss();
	
	 // Leaving the screen hands Wi-Fi back: the device network is disconnected if it is the
	 // current one, then each other saved network is enabled with false, so none is forced to
	 // connect. This undoes the disableNetwork calls made in connectToSSID.
	 WifiManager mainWifi= (WifiManager) getSystemService(Context.WIFI_SERVICE);
     if (mainWifi.isWifiEnabled()) 
     {
    	 String tSSID = mSettingsEngine.getGarderixUSBName();
    	
    	 removeGarderixUSBNetwork(tSSID);
    	 
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);  
		List<WifiConfiguration> list = wifiManager .getConfiguredNetworks();  
		for(WifiConfiguration i : list ) 
		{
			String qSSID = i.SSID;
			  Log.e("TTS",qSSID);
	   		   // Saved SSIDs normally carry surrounding double quotes, so they are stripped before
	   		   // comparing with the plain name from settings.
	   		   if(qSSID.startsWith("\"") && qSSID.endsWith("\""))
	   		     qSSID = qSSID.substring(1, qSSID.length() - 1);
	   		   
	   		   if( !qSSID.equalsIgnoreCase(tSSID))
	   		   {
	   		      boolean status =  wifiManager.enableNetwork(i.networkId, false);   
	   		    Log.e("TTS","Wifi "+qSSID+"  enable status " + String.valueOf(status)) ;
	   		   }
		}
     }
}
	
	/**
	 * Same download rule as FileCopyTask: writes only on 200 inside GARDERIX, and errors are only
	 * printed.
	 */
	public void CopyFile(String root, String url) {
   
		File dstFile = new File(Environment.getExternalStorageDirectory(), "/GARDERIX/"+url);
		Uri path = Uri.parse(rootPath+"newfile");
		String filePath = path.toString();
		String fileNameFromURL = path.getPath();
		// root is the listed folder ending in '/', and url the entry name, so joining them gives
		// the file's address.
		String fullURL = root+url;				
		
		GetMethod get = new GetMethod(fullURL);
		try {
			int status = 	client.executeMethod(get);
			if (status == 200 && isInsideFolder(new File(Environment.getExternalStorageDirectory(), "GARDERIX"), dstFile)) {
				BufferedOutputStream bufOutStream = new BufferedOutputStream(
						new FileOutputStream(dstFile));
				BufferedInputStream bisStream = new BufferedInputStream(get.getResponseBodyAsStream());   
				byte[] buffer = new byte[512];
				int bytesRead = bisStream.read(buffer);
				while (bytesRead != -1) {
					bufOutStream.write(buffer, 0, bytesRead);
					bytesRead = bisStream.read(buffer);
				}
				bisStream.close();
				bufOutStream.flush();
				bufOutStream.close();
			}
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		// The status is printed and the connection released whether or not the request succeeded.
		System.out.println(get.getStatusCode() + " " + get.getStatusText());
		get.releaseConnection();
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, so a destination name such
	 * as "../x" that resolves outside GARDERIX is refused. The appended separator stops a sibling
	 * folder such as GARDERIX2 from matching.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	private void showMeasurementProfileActivity(MeasurementProfile profile) {
		Log.v(TAG, "showMeasurementProfileActivity");
		Intent measureActivity = new Intent(this, MeasurementProfileActivity.class);
		Bundle b = new Bundle();
		// -1 is passed when there is no profile; the result returns to onActivityResult under
		// request code 11, which then starts the import.
		int measureProfileId = -1;
		if ( profile != null ) {
			measureProfileId = profile.getId(); 
		}
		b.putInt("measurementProfileId", measureProfileId);
		measureActivity.putExtras(b);
		startActivityForResult(measureActivity, 11);
	}

	public boolean connectToSSID(String ssid ,WifiManager wifi)
    {
    	Log.e("TTS","Connect to SSID");
    	boolean status =false;
    	WifiConfiguration config = null;       
         // The fresh open config has networkId -1 until it is added, and a priority above every
         // saved network.
         config = createOpenWifiConfiguration(ssid,wifi);  
          
          try {  
  			// Short pause before reading scan results; they come from the scan started in onCreate
  			// or later system scans, and are matched by exact, case-sensitive SSID.
  			Thread.sleep(500);
  		} catch (Exception e) {
  			System.out.println(e);
  		}  
    	 List<ScanResult>  accessPoints = wifi.getScanResults();
    	Iterator it = accessPoints.iterator();
    	int ssidFound = 0;
    	while(it.hasNext())
    	{
    		ScanResult result = (ScanResult) it.next();
    		if(result.SSID.equals(ssid))
    		{
    			ssidFound =1;
    			break;
    		}    		
    	}
    	// Without the SSID in the scan results nothing is changed and false is returned.
    	if(ssidFound == 1)
    	{
    		Log.e("TTS","SSID available");
    		WifiConfiguration savedConfig = null;       
    		List<WifiConfiguration> configList = wifi.getConfiguredNetworks();  
    		// Every saved network other than the target is disabled so the device does not switch
    		// back to it; a saved config for the target, matched without quotes and ignoring case,
    		// replaces the new one so no second entry is added.
    		for(WifiConfiguration i : configList )
    		{
    			String qSSID = i.SSID;
    			 
    		   if(qSSID.startsWith("\"") && qSSID.endsWith("\""))
    		     qSSID = qSSID.substring(1, qSSID.length() - 1);
    		   
    		
    		   if(qSSID.equalsIgnoreCase(ssid))
    		   {
    			   savedConfig = i;
    		   }
    		   else
    		   {
    			     boolean dstatus = wifi.disableNetwork(i.networkId);  
    		   }
    		}
    		   if(savedConfig != null)
    			   config = savedConfig;
    		   // A negative id means the system does not know the config yet, so it is added
    		   // first; if addNetwork also gives a negative id, status stays false.
    		   if(config.networkId < 0 )
    		   {
    		    int networkId = wifi.addNetwork(config);
    		    Log.e("TTS", "network ad " + networkId );
    		    if (networkId >= 0)
    		    {
    		    	try {  
    		  			// The 2.5 s wait gives the system time to take the config before it is
    		  			// enabled.
    		  			Thread.sleep(2500);
    		  		} catch (Exception e) {
    		  			System.out.println(e);
    		  		}  
    		    	 status = enableNetwork(ssid ,networkId,wifi);
    		    }
    		   }
    		   else if(config.networkId >= 0)
    		   {
    			   	try {  
		  			Thread.sleep(2500);
		  		} catch (Exception e) {
		  			System.out.println(e);
		  		}
    			   status = enableNetwork(ssid , config.networkId,wifi);
    		   }
    	}
    	Log.e("TTS", "network ad " + String.valueOf(status));
      return status;
    }
	
	public boolean connectToSSIDUpToKitKat(String SSID ,WifiManager wifi)
	{
        boolean result = false;
        
        WifiConfiguration wfc = new WifiConfiguration();
        wfc.status = WifiConfiguration.Status.ENABLED;
        wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wfc.SSID = String.format("\"%s\"", SSID);
        wfc.priority = 1;
        
       
        // The saved config of the network currently connected is removed and the list saved, so
        // the device does not return to it on its own.
        wifi.removeNetwork(wifi.getConnectionInfo().getNetworkId());
        wifi.saveConfiguration();

        // The open config is added, the link dropped, and after 3 s the new network is enabled
        // with true and a reconnect requested; the final 3 s wait lets association start. Only
        // enableNetwork's result is returned, not whether the link came up.
        int netId = wifi.addNetwork(wfc);
        wifi.disconnect();  
        try {
			Thread.sleep(3000);
		} catch (Exception e) {
			System.out.println(e);
		}
        result = wifi.enableNetwork(netId, true);
        wifi.reconnect();  
        try {
			Thread.sleep(3000);
		} catch (Exception e) {
			System.out.println(e);
		}
        return result;
    }
	 
 
   

	/**
	 * Builds an unsecured config: the SSID wrapped in double quotes as the system stores it, no
	 * key management, and a priority above all saved networks.
	 */
	private WifiConfiguration createOpenWifiConfiguration(String SSID ,WifiManager wifiManager) {   // Open Wifi Network is used
	    WifiConfiguration wifiConfig = new WifiConfiguration();
	    wifiConfig.SSID = String.format("\"%s\"", SSID);  
	    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	    assignHighestPriority(wifiConfig, wifiManager);
	    return wifiConfig;
	}

	/**
	 * Only -1 triggers a lookup among saved configs; any other id goes straight to
	 * WifiManager.enableNetwork with true, whose result is returned.
	 */
	private boolean enableNetwork(String SSID ,int networkId,WifiManager wifiManager) {
	    if (networkId == -1) {
	        // Try to get the network Id from the already existing configs
	        networkId = getExistingNetworkId(SSID,wifiManager );
	        if (networkId == -1) {
	            // Couldn't find it, something is wrong
	            Log.e("", "Couldn't add network with SSID: " + SSID);
	            return false;
	        }
	    } 
	    
	    return wifiManager.enableNetwork(networkId, true);
	} 

	/**
	 * Compares each saved SSID as stored, with its quotes, to the given name ignoring case and
	 * returns the first match's id; a null list or no match gives -1.
	 */
	private int getExistingNetworkId(String SSID, WifiManager wifiManager) {
	    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
	    if (configuredNetworks != null) {
	        for (WifiConfiguration existingConfig : configuredNetworks) {
	            if (existingConfig.SSID.equalsIgnoreCase(SSID)) {
	                return existingConfig.networkId;
	            }
	        }
	    }
	    return -1;
	}

	/**
	 * Leaves config.priority one above the highest saved priority. Starting from 0 with saved
	 * priorities 3, 7, 5: 0 becomes 4, then 8, and 8 stays because it is above 5. A null or empty
	 * list, or saved priorities all below the start value, leaves it unchanged.
	 */
	private void assignHighestPriority(WifiConfiguration config, WifiManager wifiManager ) {
	    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
	    if (configuredNetworks != null) {
	        for (WifiConfiguration wc : configuredNetworks) {
	            if (config.priority <= wc.priority) {
	                config.priority = wc.priority + 1;
	            } 
	        }
	    }
	}
	 @Override
	    protected void onCreate(Bundle savedInstanceState) 
	 {
	    	super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_import_data);
	        // The setting overrides the default address once; host and rootPath start equal, so
	        // the first listing is the top folder, where up and back stop.
	        rootPath = host = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_wifi_card_url", rootPath);
	    
	         WifiManager mainWifi= (WifiManager) getSystemService(Context.WIFI_SERVICE);
	         // Starting a scan here fills the results that connectToSSID reads later.
	         mainWifi.startScan();
	         fileList = (ListView) findViewById(R.id.importDataLV);
	         listAdapter = new ImportDataAdapter(this, fileEntries); 
	         fileList.setAdapter(listAdapter);
	         listAdapter.setCallback(this);
		
		    fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, View view,
		                int position, long id) {
		        	    String  itemValue    = "Click ListItem Number " + position;
		        	    
		        	    fileList.getItemAtPosition(0).toString();
		        	    // Position 0 acts as the up entry: host loses its trailing '/' and then
		        	    // everything after the last '/', so '.../a/b/' becomes '.../a/b' and then
		        	    // '.../a/'. At rootPath only a toast appears.
		        	    if(position == 0) {
		        	    	if (!host.equalsIgnoreCase(rootPath) && host.endsWith("/"))
		        	    		{
		        	    			host = host.substring(0 ,host.length() -1 );
		        	    			host = host.substring(0 ,host.lastIndexOf('/') + 1 );   	    	
					        		new WebDAVDataTask().execute("");
		        	    		}
		        	    	else {
		        	    		showToast("This is root directory.");
		        	    	}
		        	    }
		        	    else {
		        	    	FileSelection fsItem = (FileSelection) fileList.getItemAtPosition(position);
		        	    	String path = fsItem.getFilePath();
		        	    	// Folder entries were stored with a trailing '/', so only they extend
		        	    	// host and relist; clicking a file entry changes nothing here.
		        	    	if(path.endsWith("/")){
		        		        host = host +path   ;
				        	
				        		new WebDAVDataTask().execute("");
		        	    	}
		        	    }
		        }
		    });
		    
		    
		    fileImport = (Button) findViewById(R.id.importfliebutton);
		    // The import button stays disabled until enableImportButton turns it on.
		    fileImport.setEnabled(false);
	      fileImport.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		        	// With saved profiles a selection dialog from the base class is shown;
		        	// otherwise the profile screen opens with request 11 and onActivityResult
		        	// continues the import.
		        	ArrayList<MeasurementProfile> mplist = mAppEngine.getMeasurementProfiles();
					if ( mplist != null && mplist.size() > 0 ) {
						selectMeasurementProfileDialog(mplist, 11, false);
					}
					else {
						showMeasurementProfileActivity(null);
					}
					
					
				}
			});
	    }

	    @Override
	    protected void onStart() {
	      super.onStart();
	    	
	    }
	    private void ConnectToGarderixWifi()
	    {
	    	WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	    	String qSSID = "";
			String tSSID = mSettingsEngine.getGarderixUSBName();
			// An empty SSID setting leaves nothing to join; the dialog sends the user to settings
			// under request 21, which onActivityResult does not handle.
			if(tSSID.equalsIgnoreCase("")  )
			{
				  AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getResources().getString( R.string.msg_connect));
					builder.setMessage(getResources().getString(R.string.msg_usb_config)+ "\n" +  getResources().getString(R.string.msg_usb_select));
					builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	
		            	Intent i = new Intent(ImportDataActivity.this,SettingsActivity.class);
	                    startActivityForResult(i, 21);
		            }
					});
					builder.show();
					
			}
			else
			{
				// The dialog cannot be cancelled and stays up until the device is reached here or
				// ConnectToWifiTask reports.
				progress = new ProgressDialog(this);
				progress.setTitle(getResources().getString( R.string.msg_connect));
				progress.setMessage(getResources().getString(R.string.msg_usb_connecting));
				progress.setCancelable(false);
				progress.show();
				WifiInfo wnfo = wifiManager.getConnectionInfo();
		   		
				// Only a completed association counts; otherwise qSSID stays empty and cannot
				// match the non-empty name from settings.
				if (wnfo.getSupplicantState() == SupplicantState.COMPLETED) {
					qSSID = wnfo.getSSID();
				}
			
				
				   if(qSSID.startsWith("\"") && qSSID.endsWith("\""))
				     qSSID = qSSID.substring(1, qSSID.length() - 1);
				   

				   // Already on the device network: list at once without reconnecting.
				   if(qSSID.equalsIgnoreCase(tSSID))
				   {
					   progress.dismiss();
					   onNetworkConnected();
				   }
				   else 
					   new ConnectToWifiTask().execute(tSSID);
			}
	    }
	    
	    private class ConnectToWifiTask extends  AsyncTask<String, String, Integer> {
     	   private ConnectToWifiTask()
     	   {
		   }
     	   
  			@Override
  			protected Integer doInBackground(String... params) {
  				boolean connected = false;
  				Integer result = -1;
  				WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
  				// KitKat and older use the remove-and-add route, newer versions the scan-based
  				// route; both block this background thread with sleeps.
  				if(Build.VERSION.SDK_INT <=  Build.VERSION_CODES.KITKAT  )
  				     connected = connectToSSIDUpToKitKat(params[0],wifiManager);
  				else
  					connected = connectToSSID(params[0],wifiManager); 
				// After a successful enable another 4.5 s pass before the result goes back, giving
				// the link time to come up before listing. Result 0 means enabled and 1 not; the
				// start value -1 is never returned.
				if(connected)
				{
			    	result = 0;
					try {
				  		Thread.sleep(4500);
				  	} catch (Exception e) {
				  		System.out.println(e);
				  	}
				}
				else 
				{
		    		result = 1;
		    	}
  				return result;
  			}

  			
  			protected void onPostExecute(Integer result) {
  				// Runs on the main thread: closes the connecting dialog and either lists the
  				// device or shows the not-found dialog.
  				progress.dismiss();
  				if( result == 0)
  					onNetworkConnected();
  				else if ( result == 1)
  					onDeviceNotFound();
  				
  			}
		}
	    
	    /**
	     * Lists the folder in host: bindListView fills found in the background, and onPostExecute
	     * swaps it into fileEntries and reports failure.
	     */
	    private class WebDAVDataTask extends
			AsyncTask<String, Void, String> {
		     
 		/**
 		 * Set by bindListView: true when any step of the listing threw.
 		 */
 		boolean clientConnectStatusFailed = false;
 		// filled in the background, handed to the list's adapter on the main thread
 		private final List<FileSelection> found = new ArrayList<FileSelection>();
 		@Override
  	    protected void onPreExecute() {
  	        super.onPreExecute();
  	        
  	        
  	        // Replaces the shared progress field, so onPause and onDestroy dismiss this dialog.
  	        progress = new ProgressDialog(ImportDataActivity.this);
  	        progress.setTitle(getResources().getString(R.string.msg_loading));
  	        progress.setMessage(getResources().getString( R.string.msg_wait_loading));
  	        progress.setCancelable(false);
  	        progress.show();
  	    }
 		@Override
 	    protected void onPostExecute(String result) {
 	        super.onPostExecute(result);
 	       
 	        progress.dismiss();
 	      fileEntries.clear();
 	      fileEntries.addAll(found);
 	      listAdapter.notifyDataChanged();
 	     // On failure the label changes and a dialog with a Wi-Fi settings button appears; on
 	     // success the label follows the current Wi-Fi state.
 	     if(clientConnectStatusFailed){
 	    	((TextView) (findViewById(R.id.usbapname))).setText(getResources().getString( R.string.msg_nousb_device) );
 	    	ConnectAlertDialog alert = new  ConnectAlertDialog(ImportDataActivity.this);
 			alert.setTitle("Import");
 			alert.setMessage(getResources().getString( R.string.msg_nousb_device_found)+ "\n" +    getResources().getString(R.string.msg_usb_conn_manual));
 			alert.show();
 	     }
 	     else {
 	    	setWifiName(ImportDataActivity.this);	 
 	     }
 	    	
 	       
 	    }

 		
 		/**
 	     * Fetch date of last file modified from connected USB.
 	     * <br><br>
 	     * 
 	     * @param  fileUrl  url of USB device connected.
 	     * @return  date of last file modified from connected USB.
 	     */
 		
 		public String getFileCreatedDate(String fileUrl) {
    	      // Opens a separate HttpURLConnection, outside the shared HttpClient and its
    	      // credentials, and formats its Last-Modified value in local time. Without that
    	      // header getLastModified returns 0, which formats as the epoch; any exception leaves
    	      // an empty string.
    	      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	      String date = "";
    	        try {
    	            HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
    	             date = formatter.format(new Date(connection.getLastModified()));
    	            connection.disconnect();
    	        } catch (MalformedURLException e) {
    	            e.printStackTrace();
    	        }catch (Exception e) {
    	            e.printStackTrace();
    	        }    	 

      return date;
      }
 		
 		
 		/**
 	     * Bind list of files connected to USB.
 	     */
 		
 		public  void bindListView() {
 		     String responseBody=null;
 		
 		      try{

 		        	//Object of list for folders and files
 		        	found.clear();
 		        	List<String> folderNames = new ArrayList<String>();
 		    
 		    		// PROPFIND of type 1 (all properties) at depth 1 returns the folder and its
 		    		// direct members; checkSuccess throws on an error status, which sends control
 		    		// to the catch below.
 		    		DavMethod pFind = new PropFindMethod( host+"/", 1, 1);
 		    		client.executeMethod(pFind);
 		    		pFind.checkSuccess();
 		    		responseBody = pFind.getResponseBodyAsString();    		
 		    		MultiStatusResponse[] responses = pFind.getResponseBodyAsMultiStatus().getResponses();
 		    		int selectionCount = 0;
 		    		System.out.println("Folders and files in "+"/"+":");
 		    		for(int f=0;f<responses.length;f++)
 		    		{
 		    			MultiStatusResponse response = responses[f];
 		    			System.out.println();
 		    			String href = response.getHref(); 
 		    			// The display name is the href with any occurrence of host removed; it is
 		    			// what later gets appended to host for navigation and download.
 		    			String displayName = href.replace(host, "");
 		    			 DavPropertySet prop = response.getProperties(200);     			
 		    			 String pname = prop.getPropertyNames()[0].getName();
 		    			 DavProperty rstype  = prop.get("resourcetype");
 		    			 // Properties are read again under the response's first status code, and
 		    			 // only entries that report a content type are listed.
 		    			 DavPropertySet pSet = response.getProperties(response.getStatus()[0].getStatusCode());
 		    			 DavProperty<?> property = pSet.get(DavPropertyName.GETCONTENTTYPE);
 		    				if (property != null ) {
 		    				String s = (String) property.getValue();
 		    				FileSelection entry = null;
 		    				String lastModifiedDate = "";
 		    			    // Folders get type 0, a trailing '/' and no date; that '/' is what
 		    			    // onItemClick checks for.
 		    			    if(property.getValue().toString().equalsIgnoreCase("text/directory")){
 		    			    	entry = new FileSelection(displayName+"/", 0, "");
 		    			    	found.add(entry);
 		    			    }
 		    			    else {
 		    			    	 // The extension is whatever follows the last '.', and a name
 		    			    	 // without '.' yields the whole name, so 'a.ttd' and 'B.TTD' are
 		    			    	 // listed as type 1 with a date but 'c.txt' is skipped.
 		    			    	 String exten = displayName.substring(displayName.lastIndexOf(".")+1, displayName.length());
 		    			    	if( exten.equalsIgnoreCase("TTD")){
 		    			    		lastModifiedDate = getFileCreatedDate(href);
 		    			    		entry = new FileSelection(displayName, 1, lastModifiedDate);
 		    			    		found.add(entry);
 		    			    	}
 		    			    }
 		    			}      			
 		    		}
 		    		 clientConnectStatusFailed = false;
 		      }catch (Exception e) {
 		    		// On any failure, the folder just entered is dropped so host points back at
 		    		// its parent for the next refresh; at rootPath it stays. found was
 		    		// cleared first, so the list shows only what was added before the failure.
 		    		if (!host.equalsIgnoreCase(rootPath)) {
 		    		if(host.endsWith("/"))
        	    		{
 		    			host = host.substring(0 ,host.length() -1 );
 		    			host = host.substring(0 ,host.lastIndexOf('/') + 1 );
        	    		}
        	    	}
 		    	
 		    		 clientConnectStatusFailed = true;
 		    	}
 		      }    

 		
 		@Override
 		protected String doInBackground(String... params) {
 	     
 		bindListView();
 		
 		
 		// The result string is not read; the outcome travels through found and
 		// clientConnectStatusFailed.
 		return "OK";
 		}
 		}
	    
	    /**
	     * Connect USB to GARDERIX.
	     */
	    
	
	    @Override
		protected void onResume() {
			// Runs on every resume, so each return to this screen re-checks Wi-Fi and reconnects.
			// If the user agrees to switch Wi-Fi on, connecting is posted 5 s later, which gives
			// Wi-Fi time to start without blocking the main thread.
			super.onResume();
						  
		       WifiManager mainWifi= (WifiManager) getSystemService(Context.WIFI_SERVICE);
		    
		       if (!mainWifi.isWifiEnabled()) 
		       {
		    	   
		    	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getResources().getString( R.string.msg_wifi_required )+ "\n" +  getResources().getString(R.string.msg_enable_wifi));
					builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		               ((WifiManager) getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
				    	fileList.postDelayed(new Runnable() {
				    		public void run() {
				    			// Skips connecting if the screen was destroyed during the wait.
				    			if (!isDestroyed())
				    				ConnectToGarderixWifi();
				    		}
				    	}, 5000);
		            }
					});
					builder.setNegativeButton("No", null).show();
		       }
		       else
		       {
		    	   ConnectToGarderixWifi();
		       }
			
		}



		@Override
		protected void onStop() {
			super.onStop();
			
		}



		@Override
	    protected void onPause() {
	      super.onPause();
				// Closes the shared progress dialog while the screen is hidden; tasks that finish
				// later still call dismiss on it.
				if(progress != null && progress.isShowing())
					progress.dismiss();

	    }

	  
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.main, menu);
	        return true;
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	 // Settings use request 0, which onActivityResult does not handle; refresh relists the
	    	 // current folder in host.
	    	 int id = item.getItemId();
		        switch(id){
		        case R.id.action_settings:{
		        	Log.d(TAG, "showSettingsActivity");
		        	Intent settingsActivity = new Intent(this, SettingsActivity.class);
					startActivityForResult(settingsActivity, 0);
		            return true;
		        }
		        case R.id.refresh: {
		        	new WebDAVDataTask().execute("");
		        	return true;
		        }
			}
		 return super.onOptionsItemSelected(item);
	    }
	    public void onNetworkConnected()
	    {
	    	if(client== null)
	    	{
	    	// Built only once: host and port come from rootPath, with port 80 when the address has
	    	// none (getPort gives -1). The multi-threaded manager, allowing 20 connections to that
	    	// host, lets parallel copy tasks share this client, and the credentials are offered
	    	// for any scope.
	    	HostConfiguration hostConfig = new HostConfiguration();
			hostConfig.setHost(Uri.parse(rootPath).getHost(), Uri.parse(rootPath).getPort() < 0 ? 80 : Uri.parse(rootPath).getPort());
			HttpConnectionManager conmgr = new MultiThreadedHttpConnectionManager();
			HttpConnectionManagerParams params = new HttpConnectionManagerParams();
			params.setMaxConnectionsPerHost(hostConfig, 20);
			conmgr.setParams(params);
			client = new HttpClient(conmgr);
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials("user", "PASSWORD_PLACEHOLDER");
			client.getState().setCredentials(AuthScope.ANY, creds);
			client.setHostConfiguration(hostConfig);
	    	}
			 ( (TextView)(findViewById(R.id.usbapname))).setText(getResources().getString( R.string.msg_usb_connected) );
			 
			// Every call relists host, so a reconnect after a resume refreshes the list.
			new WebDAVDataTask().execute("");
	    }
	    
	    public void onDeviceNotFound()
	    {
	    	( (TextView)(findViewById(R.id.usbapname))).setText(getResources().getString( R.string.msg_nousb_device) );
	    	// Reached when ConnectToWifiTask reports failure; the dialog offers Cancel and a jump
	    	// to the system Wi-Fi settings.
	    	ConnectAlertDialog alert = new  ConnectAlertDialog(this);
			alert.setTitle("Connect");
			alert.setMessage(getResources().getString( R.string.msg_usb_connect_failed)+ "\n" +    getResources().getString(R.string.msg_usb_conn_manual));
			alert.show();
	    }
	   
	    /**
	     * Builder with a do-nothing Cancel button and a neutral button opening the system Wi-Fi
	     * settings under request 21, which onActivityResult does not handle; callers add title and
	     * message.
	     */
	    private class ConnectAlertDialog extends AlertDialog.Builder{
			 
			public ConnectAlertDialog(Context context) {
				super(context);
				super.setNegativeButton( getResources().getString(R.string.button_cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				super.setNeutralButton("Wifi Manager",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent("android.settings.WIFI_SETTINGS");
						startActivityForResult(i, 21);
					}
				});
			}
		}
	    public void showToast(String msg)
	    {
	    	// Touches the UI, so background code reaches it through runOnUiThread.
	    	Toast toast= Toast.makeText(this, msg,Toast.LENGTH_SHORT);	
			toast.show();
	    }

	    
	   /**
	     * To override overflow menu display for USB.
	     */
	    
	    
	    @Override
		protected void getOverflowMenu() {
	     
	     // Sets ViewConfiguration's private sHasPermanentMenuKey to false by reflection so the
	     // action bar shows its overflow button even on devices with a menu key; if the field is
	     // missing or inaccessible the exception is only printed.
	     try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if(menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

		    

		    /**
		     * Reads a 10-character field: two degree digits, seven characters of minutes, then the
		     * hemisphere. For '4807.0380N', degrees are 48 and '07.0380' parses to 7.038 minutes,
		     * 7.038/60 = 0.1173, giving 48.1173; an 'S' makes it negative. Locale.ENGLISH fixes
		     * '.' as decimal separator. Unparsable minutes count as 0, while non-digit degrees
		     * make parseInt throw NumberFormatException to the caller.
		     */
		    private double getLatitudeFromStr(String str){

		    	Integer deg;
		    	Double min;

				deg = Integer.parseInt(str.substring(0, 2).trim());
				String extractLat = str.substring(2, 9);
				NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
				nf.setMaximumFractionDigits(4);
				nf.setMinimumFractionDigits(4);
				nf.setMaximumIntegerDigits(2);
				nf.setMinimumIntegerDigits(2);
				try {
					min = (nf.parse(extractLat)).doubleValue() / 60;
				} catch (ParseException e) {
					min = 0.0;
					e.printStackTrace();
				}
				double lat = deg +min;

				if(str.charAt(9) == 'S')
					lat = -lat;
				return lat; 	
		    	
		    }

			
			/**
			 * Same scheme on an 11-character field: three degree digits, seven of minutes, then E
			 * or W. '01131.0000E' gives 11 + 31/60 = 11.5167, and 'W' makes it negative.
			 */
			private double getLongitudeFromStr(String str){

		    	Integer deg;
		    	Double min;

				deg = Integer.parseInt(str.substring(0, 3).trim());
				String extractLong = str.substring(3, 10);
				NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
				nf.setMaximumFractionDigits(4);
				nf.setMinimumFractionDigits(4);
				nf.setMaximumIntegerDigits(2);
				nf.setMinimumIntegerDigits(2);
				try {
					min = (nf.parse(extractLong)).doubleValue() / 60;
				} catch (ParseException e) {
					min = 0.0;
					e.printStackTrace();
				}
				double lng = deg +min;

				if(str.charAt(10) == 'W')
					lng = -lng;
				return lng; 	
		    	
		    }

			@Override
			public void enableImportButton(boolean flag) {
				// The callback is registered in onCreate before the button is looked up, so a call
				// in between finds fileImport still null.
				if ( fileImport != null ) {
					fileImport.setEnabled(flag);
				}
			}


			/**
			 * Reads a byte as two decimal digits, one per hex nibble: 0x25 (37) gives (37/16)*10 +
			 * 37%16 = 2*10 + 5 = 25. Since a byte lies within -128..127, sb/256 is 0 and sb%256
			 * leaves sb unchanged, so only the nibble part contributes.
			 */
			int convertHexToDec(byte b){

				int dec;
				byte sb = b;
				
				int cb = (sb/256);
				sb = (byte) (sb % 256);
				
				dec= (cb*100) +((sb/16)*10) +(sb % 16);
				
				return dec;

			}


			
			
	        /**
	         * Parses a downloaded file and stores it as one MeasurementData with three
	         * Measurements. Fields are read in order: version at 0-1, device id 2-13, head type
	         * 14, calibration date 15-17, one unused byte 18, measurement time 19-25, latitude
	         * 26-35, longitude 36-46, then three 124-byte blocks at 47, 256 and 384 with 85 and 4
	         * skipped bytes between, 508 bytes in all. Returns false and stores nothing when
	         * checkMeasurementDataExist reports the data present.
	         */
	        private boolean createMeasurementFromFile(File file) throws IOException {
				
	        	Log.v(TAG, "createMeasurementFromFile");
	        	
				MeasurementData mdata = new MeasurementData();

				BufferedInputStream bis = new BufferedInputStream(
						new FileInputStream(file));
				byte[] arr = new byte[2];
				bis.read(arr);
				String version = Integer.valueOf(GarderixEngine.convert2BytesToInteger(
						arr[0], arr[1])).toString();
				mdata.setSoftwareVersion(version);
				
				arr = new byte[12];
				bis.read(arr);
				String id = "";
				// The 12 id bytes become characters one by one, and surrounding spaces are
				// trimmed.
				for (int i=0; i<arr.length; i++) 
					id += (char)arr[i];
				mdata.setDeviceId(id.trim());
	
				Byte b = (byte) bis.read();
				// 0x0A and 0x14 select the two head types; any other byte leaves the head type
				// unset.
				if ( b == 0x0A ) { 
					mdata.setHeadType(SettingsEngine.HEAD_TYPE_10KG);
				} else if ( b == 0x14 ) { 
					mdata.setHeadType(SettingsEngine.HEAD_TYPE_15KG);
				}
				
				arr = new byte[3];
				bis.read(arr);
				int year = convertHexToDec(arr[0]);
				int month = convertHexToDec(arr[1]);
				int day = convertHexToDec(arr[2]);
			    // The month is stored 1-based while Calendar months are 0-based, hence month-1;
			    // the two-digit year gets 2000 added. Fields not set here keep the values of the
			    // moment of the call.
			    Calendar calendar = Calendar.getInstance();
			    calendar.set(Calendar.YEAR, year + 2000);
			    calendar.set(Calendar.MONTH, month-1);
			    calendar.set(Calendar.DAY_OF_MONTH, day);
			    // After the calibration date one byte is read and not used, which keeps the
			    // following fields at their offsets.
			    mdata.setCalibrationDate(calendar.getTime());				b = (byte) bis.read();
				
				arr = new byte[7];
				bis.read(arr);
				year = arr[0];
				year = convertHexToDec(arr[0]);
				month = convertHexToDec(arr[1]);
				day = convertHexToDec(arr[2]);
				int hour = convertHexToDec(arr[3]);
				int minute = convertHexToDec(arr[4]);
				int second = convertHexToDec(arr[5]);
				int millisecond = convertHexToDec(arr[6]);
			    calendar = Calendar.getInstance();
			    calendar.set(Calendar.YEAR, year + 2000);
			    calendar.set(Calendar.MONTH, month-1);
			    calendar.set(Calendar.DAY_OF_MONTH, day);
			    calendar.set(Calendar.HOUR_OF_DAY, hour);
			    calendar.set(Calendar.MINUTE, minute);
			    calendar.set(Calendar.SECOND, second);
			    calendar.set(Calendar.MILLISECOND, 0);
			    
				mdata.setDate(calendar.getTime());
	        	String lat = "";
	        	arr = new byte[10];
	        	bis.read(arr);

	        	// A '-' anywhere in the field marks the coordinate as missing, and it is then not
	        	// set; the longitude below follows the same rule.
	        	int minusCount = 0;
	        	for (int i=0; i<arr.length; i++) {
	        		char c = (char)arr[i];
	        		if ( c == '-') minusCount++;
	        		lat += (char)arr[i];

	        	}

				if ( minusCount == 0 ) { 
					mdata.setGpsLatitude(getLatitudeFromStr(lat));   
				}

	        	String longit = "";
	        	arr = new byte[11];
	        	bis.read(arr);

	        	minusCount = 0;
	        	for (int i=0; i<arr.length; i++) {
	        		char c = (char)arr[i];
	        		if ( c == '-') minusCount++;
	        		longit += (char)arr[i];
	        	}

				if ( minusCount == 0 ) { 
					mdata.setGpsLongitude(getLongitudeFromStr(longit));   
				}

				// Tracks the largest of the three decoded values, which sets the chart scale
				// below.
				double maxMeasurementValue = -999;
				
				Measurement measurement = new Measurement();
				Measurement measurement2 = new Measurement();
				Measurement measurement3 = new Measurement();
				
				float[] chartValues = new float[120];
				
				// Each block holds unsigned chart samples in bytes 0..119, the speed in tenths in
				// bytes 120..121 and the value in thousandths in bytes 122..123. A speed word of
				// 123 gives 12.3, and a value word of 2500 gives 2.5.
				arr = new byte[124];
				bis.read(arr);
				// This starting value is below the smallest sample (0), so the first sample
				// always replaces it. The maximum runs across all three blocks.
				float maxChartValue = -999;
				for (int i=0; i<120; i++) {
					float cval = arr[i] & 0xFF;
					chartValues[i] = cval;
					if ( cval > maxChartValue ) {
						maxChartValue = cval;
					}
				}
				
				measurement.setSpeed((long)GarderixEngine.convert2BytesToInteger(arr[120], arr[121]) / 10.0);
				double mValue = (long)GarderixEngine.convert2BytesToInteger(arr[122], arr[123]);
				mValue /= 1000.0;
				if ( mValue > maxMeasurementValue ) maxMeasurementValue = mValue;
				measurement.setmValue(mValue);		// first second
				
				arr = new byte[85];	// gap 1
				bis.read(arr);
				
				float[] chartValues2 = new float[120];
				
				arr = new byte[124];
				bis.read(arr);
				for (int i=0; i<120; i++) {
					float cval = arr[i] & 0xFF;
					chartValues2[i] = cval;
					if ( cval > maxChartValue ) {
						maxChartValue = cval;
					}
				}
				measurement2.setSpeed((long)GarderixEngine.convert2BytesToInteger(arr[120], arr[121]) / 10.0);
				mValue = (long)GarderixEngine.convert2BytesToInteger(arr[122], arr[123]);
				mValue /= 1000.0;
				if ( mValue > maxMeasurementValue ) maxMeasurementValue = mValue;
				measurement2.setmValue(mValue);

				arr = new byte[4];	// gap 2
				bis.read(arr);
				
				float[] chartValues3 = new float[120];
				
				arr = new byte[124];
				bis.read(arr);
				bis.close();
				for (int i=0; i<120; i++) {
					float cval = arr[i] & 0xFF;
					chartValues3[i] = cval;
					if ( cval > maxChartValue ) {
						maxChartValue = cval;
					}
				}
				measurement3.setSpeed((long)GarderixEngine.convert2BytesToInteger(arr[120], arr[121]) / 10.0);
				mValue = (long)GarderixEngine.convert2BytesToInteger(arr[122], arr[123]);
				mValue /= 1000.0;
				if ( mValue > maxMeasurementValue ) maxMeasurementValue = mValue;
				measurement3.setmValue(mValue);
				
				// Rescales the samples so the largest sample equals the largest value: with a
				// largest value of 2.5 and a largest sample of 200 the factor is 0.0125, so 200
				// becomes 2.5 and 100 becomes 1.25. One factor serves all three charts, so they
				// stay comparable.
				float scaleFactor = (float) (maxMeasurementValue / maxChartValue);
				for (int i=0; i<120; i++) {
					chartValues[i] *= scaleFactor;
					chartValues2[i] *= scaleFactor;
					chartValues3[i] *= scaleFactor;
				}
				measurement.setChartValues(chartValues);			
				measurement2.setChartValues(chartValues2);
				measurement3.setChartValues(chartValues3);
				
				mdata.addMeasurement(measurement);
				mdata.addMeasurement(measurement2);
				mdata.addMeasurement(measurement3);

				// The profile stored is whichever id is selected in settings at this moment, so
				// the selection has to be made before copying starts.
				mdata.setMeasurementProfile(mAppEngine.getMeasurementProfileById(mSettingsEngine.getSelectedMeasurementProfileId()));
				
				if ( mAppEngine.checkMeasurementDataExist(mdata)) {
					return false;
				}
				else {
					mAppEngine.addMeasurementData(mdata);
				}
				return true;
			}

			
	    /**
	     * Sets the label to connected when the supplicant state maps to CONNECTED or
	     * OBTAINING_IPADDR, whichever network that is; otherwise the label is left as it was.
	     */
	    public void setWifiName(Context context)
	    {
	    	WifiManager wifiManager = (WifiManager) context
	                .getSystemService(Context.WIFI_SERVICE);
	    	
	    	if (wifiManager.isWifiEnabled()) {

	    		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    		if (wifiInfo != null) {

	    		    NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
	    		    if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
	    		    	( (TextView)(findViewById(R.id.usbapname))).setText(getResources().getString( R.string.msg_usb_connected) );
	    		    }
	    		}
	    	}
	    }

	    @Override
	    public void onBackPressed() {
	        // Check if we're at the root folder
	    	if (!host.equalsIgnoreCase(rootPath)) {
	    		// host ends with '/', so the first cut drops it and the second keeps everything up
	    		// to the previous '/': '.../a/b/' becomes '.../a/'.
	    		host = host.substring(0 , host.length() - 1 );
	    		host = host.substring(0 ,host.lastIndexOf('/') + 1 );	    		
        		new WebDAVDataTask().execute("");
	    	}
	    	else {
	    		super.onBackPressed(); // call the normal onBackPressed to exit the application
	    	}
	    }


	    /**
	     * Downloads one file into GARDERIX on external storage, parses it and returns "Inserted",
	     * "Duplicate" or an empty string.
	     */
	    private class FileCopyTask extends AsyncTask<String, Void, String> {
			HttpClient client;

			/**
			 * Each new task resets the shared counters. copyFilesFromUSB creates every task in one
			 * loop on the main thread before any onPostExecute can run there, so all resets happen
			 * before the first count.
			 */
			public FileCopyTask(HttpClient client, int numFiles)
			{
				this.client = client;
				numFilesCopied =0;
				numFilesExists = 0;
				copyTasksDone = 0;
				totalFiles = numFiles;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
		     // The summary appears once, when the last of totalFiles tasks reports. A file that
		     // was neither inserted nor found in the archive (a download that was not written or
		     // not parsed) counts as not imported.
		     copyTasksDone++;
				if ( result.equals("Inserted")) {
					numFilesCopied++;
				}
					else if ( result.equals("Duplicate")) {
						numFilesExists++;
					}
				if ( copyTasksDone == totalFiles) {
			       	
					AlertDialog.Builder builder = new AlertDialog.Builder(ImportDataActivity.this);
				     
					builder.setTitle("Import");
					String imMsg = getResources().getString(R.string.import_msg_1, totalFiles);
					if ( numFilesCopied > 0) {
						imMsg += "\n " + getResources().getString(R.string.import_msg_4, numFilesCopied);	
					}
					if ( numFilesExists > 0) {
						imMsg += "\n " + getResources().getString(R.string.import_msg_2,numFilesExists);	
					}
					// With 5 selected, 3 inserted and 1 duplicate, 1 is reported as not imported.
					int filesLeft = totalFiles -(numFilesCopied+numFilesExists);
					if ( filesLeft > 0)
					imMsg += "\n "+" "+getResources().getString(R.string.import_msg_3, filesLeft) ;
					builder.setMessage(imMsg);
					
					// Confirming the summary relists the current folder.
					builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	new WebDAVDataTask().execute("");
		            }
					});
					builder.show();
				}
			}

			@Override
			protected String doInBackground(String... urlTokens) {
				
				String res = "";
				  
				// urlTokens[0] is the listed folder and urlTokens[1] the entry name; the file
				// keeps that name inside GARDERIX.
				File dstFile = new File(Environment.getExternalStorageDirectory(), "/GARDERIX/"+urlTokens[1]);
				Uri path = Uri.parse(rootPath+"newfile");
				String filePath = path.toString();
				String fileNameFromURL = path.getPath();
				String fullURL = urlTokens[0]+urlTokens[1];				
				
				GetMethod get = new GetMethod(fullURL);
				try {
					int status = 	client.executeMethod(get);
					// The file is written and parsed only on a 200 reply whose target stays inside
					// GARDERIX; any other status or an I/O error leaves the result empty.
					if (status == 200 && isInsideFolder(new File(Environment.getExternalStorageDirectory(), "GARDERIX"), dstFile)) {
						BufferedOutputStream bufOutStream = new BufferedOutputStream(
								new FileOutputStream(dstFile));
						BufferedInputStream bisStream = new BufferedInputStream(get.getResponseBodyAsStream());   
						byte[] buffer = new byte[512];
						int bytesRead = bisStream.read(buffer);
						while (bytesRead != -1) {
							bufOutStream.write(buffer, 0, bytesRead);
							bytesRead = bisStream.read(buffer);
						}
						bisStream.close();
						bufOutStream.flush();
						bufOutStream.close();
						
		        	// Parsing runs right after the file is closed, still on the background thread;
		        	// a read or number error shows a toast through runOnUiThread and leaves the
		        	// result empty.
		        	try {
		        		
						if ( createMeasurementFromFile(dstFile)){
			        		res = "Inserted";
			        	}
		        			else {
		        				res = "Duplicate";
		        			}
		        	}
		        	catch (IOException | NumberFormatException e )
			         {
			        	runOnUiThread(new Runnable() {
			        		public void run() { showToast("File Import Failed"); }
			        	});
			         }
					}
				} catch (HttpException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The connection is handed back to the shared manager whatever happened above, so
				// later tasks can reuse it.
				get.releaseConnection();

				return res;
			}
		}
	
		
		private  void copyFilesFromUSB() {
			// Positions come from the adapter's selection and are resolved against the list; each
			// task gets the current host and the total count, so the summary waits for all of
			// them. An empty selection starts nothing.
			ArrayList<Integer> selectedFileArray = listAdapter.getSelectedFileArray();
			int selectedFilesCount = selectedFileArray.size();
			if ( selectedFilesCount > 0 ) {

				for ( int i = 0; i< selectedFileArray.size(); i++) {
				
					   FileSelection fsItem = (FileSelection) fileList.getItemAtPosition(selectedFileArray.get(i));
					   new  FileCopyTask(client, selectedFilesCount).execute(host, fsItem.getFilePath());
				  }
			}
		}
		
		@Override
		public void selectMeasurementProfile(MeasurementProfile mp) {
			// Runs the base class's handling of the chosen profile, then starts copying the
			// selected files.
			super.selectMeasurementProfile(mp);
			copyFilesFromUSB();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// Only request 11, the return from the profile screen, is handled, whatever the result
			// code: the first saved profile becomes the selected one and the import starts, and
			// with no profile a dialog says so. Requests 0 and 21 fall through with no action.
			switch (requestCode) {
			case 11:
	    		ArrayList<MeasurementProfile> mplist = mAppEngine.getMeasurementProfiles();
	    		if ( mplist.size() > 0 )
	    		{
	    		mSettingsEngine.setSelectedMeasurementProfileId(mplist.get(0).getId());
	    		copyFilesFromUSB();
	    		}
	    		else
	    		{

	    			  AlertDialog.Builder builder = new AlertDialog.Builder(ImportDataActivity.this);
					     
						builder.setTitle( getResources().getString( R.string.msg_usb_import));
						builder.setMessage(getResources().getString( R.string.msg_usb_no_profile) );				
						builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            }
						});
						builder.show();
	    		}
				break;
			
			}
			}

		public  void removeGarderixUSBNetwork(String tSSID)
		{
			 // Disconnects only when the completed current association has the given name,
			 // compared without quotes and ignoring case; a toast confirms when disconnect reports
			 // success.
			 WifiManager  wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);  
	     	String qSSID = "";
      		WifiInfo wnfo = wifiManager.getConnectionInfo();
		
   		
      	if (wnfo.getSupplicantState() == SupplicantState.COMPLETED) {
			qSSID = wnfo.getSSID();
		}
     
		   if(qSSID.startsWith("\"") && qSSID.endsWith("\""))
		     qSSID = qSSID.substring(1, qSSID.length() - 1);
		   
		   if(qSSID.equalsIgnoreCase(tSSID))
		   {
    	 boolean status= wifiManager.disconnect();  
   	    if(status)
              showToast(getResources().getString( R.string.msg_usb_disconnect));
   	    }
		}
}
