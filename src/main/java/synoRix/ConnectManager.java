/*
 * Switches device radios and services (Wi-Fi, Bluetooth, mobile data, GPS, preferred network type,
 * Wi-Fi tethering, master sync) off and back on for a power-saving mode, and also offers CPU core
 * and background-app controls. Callers must call createContext first, because nearly every method
 * reads the context and the GetPreferences object it sets up. Each *DisableEnable method pairs a
 * checkX state read with an XOnOff switch and keeps a preference flag recording whether it turned
 * that item off, so the later enable pass restores only what it disabled. disableEnableAll picks
 * the items by mode, locationDisable drives each item to a stored per-mode target, and shell
 * commands run through gp.doExec or su.
 */
package synoRix;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.Display;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import brareBex.GetPreferences;

public class ConnectManager {
	
	Context context;
	Class<?> conmanClass;
	Field iConnectivityManagerField;
	Object iConnectivityManager;
	Class<?> iConnectivityManagerClass;
	Method setMobileDataEnabledMethod;
	Method setNfcEnabled;
	ConnectivityManager connMgr;
	TelephonyManager telmanager;
	WifiManager wifi; 
	BluetoothAdapter mBluetoothAdapter;
	List<ApplicationInfo> packages;
	PackageManager pm;
	ActivityManager mActivityManager;
	GetPreferences gp;
	boolean connection = false;
	List<String> cpuList;
	Class<?> NfcManagerClass;
	DisplayManager dm;
	PowerManager powm;
	AudioManager manager;
	NfcAdapter mNfcAdapter;
	int mobileData;
	int prefNetwork;
	String provider;
	boolean val;
	/**
	 * Scratch result field that most check methods reset and then set, so after a call it holds
	 * the last check's result; two threads sharing one instance would overwrite each other's
	 * value.
	 */
	boolean check = false;
	/**
	 * Static, so it is shared across instances; getMobileDataState and MobDataKK both store their
	 * reflected method here.
	 */
	static Method method = null;
	/**
	 * Item-set selector used by disableEnableAll: 1, 2 or 3, taken from the customMod argument or
	 * the stored preference.
	 */
	int mod = 0;
	String[] commands;
	/**
	 * Shell commands passed to gp.doExec to switch mobile data on Lollipop and later, where the
	 * reflection paths are not used.
	 */
	public String [] LmobDataOn	= new String[] { "svc data enable" };
	public String [] LmobDataOff = new  String[] { "svc data disable"};
	/**
	 * Used from KitKat up to, but not including, M; it overwrites the whole allowed-provider list
	 * instead of editing it.
	 */
	public String [] LgpsOff = new  String[] { "settings put secure location_providers_allowed off & am broadcast -a android.location.GPS_ENABLED_CHANGE --ez enabled" };
	public String [] LgpsOn = new  String[] { "settings put secure location_providers_allowed gps,wifi,network & am broadcast -a android.location.GPS_ENABLED_CHANGE --ez enabled" };
	/**
	 * Used on M and later; the +/- prefixes add or remove just these providers and leave the rest
	 * of the list alone.
	 */
	public String [] MgpsOn = new  String[] { "settings put secure location_providers_allowed +network,gps" };
	public String [] MgpsOff = new  String[] { "settings put secure location_providers_allowed -network,gps" };
	int cpuNumber;
	/**
	 * Must run before any other instance method, since they read context and gp; each call
	 * replaces gp with a fresh GetPreferences.
	 */
	public void createContext(Context ctx) {
		context = ctx;
		gp = new GetPreferences();
		gp.createPref(context);
	}
	
	/**
	 * A nonzero customMod overrides the stored mode, and 0 means read it with gp.getMod(). Mode 1
	 * touches only Wi-Fi, Bluetooth and mobile data, mode 2 touches every item, and mode 3 touches
	 * only the items whose custom flag is set. For example, disableEnableAll(false, 0) with stored
	 * mode 2 turns everything off and sets each item's restore flag if it was on.
	 */
	public void disableEnableAll(boolean turn, int customMod) {
		if(customMod != 0) {
			mod = customMod;
		}
		
		if(customMod == 0) {
			mod = gp.getMod();
		}
		if (turn == true) {
			if (mod == 1) {
				wfDisableEnable(turn);
				btDisableEnable(turn);
				mobDataDisableEnable(turn);
			 } else if (mod == 2) {
					gsmOnOff(turn);
					wfDisableEnable(turn);
					mobDataDisableEnable(turn);
					btDisableEnable(turn);
					gpsDisableEnable(turn);
					wfTetDisableEnable(turn);
					syncDisableEnable(turn);
					// iNetwork runs after gsmOnOff(true) and can move the network straight back to
					// the save type, depending on current connectivity.
					if(gp.getCustomValues("iNEtwork") == true) {
						iNetwork();
					}
			 } else  if (mod == 3) {
					if(gp.getCustomValues("iNEtwork") == false & gp.getCustomValues("Gsm") == true) {
					gsmOnOff(turn);
					}
					if(gp.getCustomValues("Wifi") == true) {
					wfDisableEnable(turn);
					}
					if(gp.getCustomValues("MobileData") == true) {
					mobDataDisableEnable(turn);
					}
					if(gp.getCustomValues("Bluetooth") == true) {
					btDisableEnable(turn);
					}
					if(gp.getCustomValues("Gps") == true) {
					gpsDisableEnable(turn);
					}
					if(gp.getCustomValues("WifiTethering") == true) {
					wfTetDisableEnable(turn);
					}
					if(gp.getCustomValues("iNEtwork") == true & gp.getCustomValues("Gsm") == true) {
						iNetwork();
						}
					if(gp.getCustomValues("Sync") == true) {
						syncDisableEnable(turn);
						}
				}
	} else if (turn == false) {
			if (mod == 1) {
				wfDisableEnable(turn);
				btDisableEnable(turn);
				mobDataDisableEnable(turn);
			} else if (mod ==  2) {
				wfDisableEnable(turn);
				mobDataDisableEnable(turn);
				btDisableEnable(turn);
				gpsDisableEnable(turn);
				wfTetDisableEnable(turn);
				 gsmOnOff(turn);
				 syncDisableEnable(turn);
			 } else if (mod == 3) {
				// The mode 3 disable pass has no iNEtwork branch, so GSM moves to the save type
				// whenever the Gsm flag is set.
				if(gp.getCustomValues("Wifi") == true) {
					wfDisableEnable(turn);
					}
					if(gp.getCustomValues("MobileData") == true) {
					mobDataDisableEnable(turn);
					}
					if(gp.getCustomValues("Bluetooth") == true) {
					btDisableEnable(turn);
					}
					if(gp.getCustomValues("Gps") == true) {
					gpsDisableEnable(turn);
					}
					if(gp.getCustomValues("WifiTethering") == true) {
					wfTetDisableEnable(turn);
					}
					if(gp.getCustomValues("Gsm") == true) {
					gsmOnOff(turn);
					}
					if(gp.getCustomValues("Sync") == true) {
						syncDisableEnable(turn);
						}
			}
	}
	}
	
	/**
	 * The mode string prefixes each preference key, so mode "X" reads "XLWifi", "XLGps" and so on.
	 * An item is switched only when its current state differs from the target, which avoids
	 * redundant toggles. Unlike the *DisableEnable methods, this leaves the restore flags
	 * untouched.
	 */
	public void locationDisable(String mode) {
		
		if(gp.getCustomValues(mode+"LWifi") != checkWf()) {
			wfOnOff(gp.getCustomValues(mode+"LWifi"));
		}
		if(gp.getCustomValues(mode+"LBluetooth") != checkBt()) {
			btOnOff(gp.getCustomValues(mode+"LBluetooth"));
	    }
		if(gp.getCustomValues(mode+"LGps") !=  checkGps()) {
			gpsOnOff(gp.getCustomValues(mode+"LGps"));
		}
		if(gp.getCustomValues(mode+"LMobileData") != checkData()) {
			mobConOnOff(gp.getCustomValues(mode+"LMobileData"));
		}
		// checkGsm() is true while in power-save mode, i.e. when GSM is "off"
		if(gp.getCustomValues(mode+"LGsm") == checkGsm() ) {
			gsmOnOff(gp.getCustomValues(mode+"LGsm"));
		}
		// wifiTetheringOnOff turns Wi-Fi off when it is on, so a target with both Wi-Fi and
		// tethering enabled ends with Wi-Fi off, because this step runs after the Wi-Fi step.
		if(gp.getCustomValues(mode+"LWifiTethering") != checkWfTet()) {
			wifiTetheringOnOff(gp.getCustomValues(mode+"LWifiTethering"));
		}
		if(gp.getCustomValues(mode+"LSync") !=  checkSync()) {
			syncOnOff(gp.getCustomValues(mode+"LSync"));
		}
	}


	/**
	 * Mobile data enabled with no Wi-Fi connection selects the normal network type. Wi-Fi
	 * connected or connecting selects the save type, and so does having neither. gsmOnOff skips
	 * the switch while a call is ringing or active.
	 */
	public void iNetwork() {
		if(gp.getCustomValues("iNEtwork") == true) {
			if(InternetConnection("mobile") & !InternetConnection("wifi")) {
				gsmOnOff(true);
				} else if (InternetConnection("wifi")) {
				gsmOnOff(false);
				} else if(!InternetConnection("mobile") & !InternetConnection("wifi")) {
				gsmOnOff(false);
			}	
		}
		
	}
	
	/**
	 * With the screen on it always runs iNetwork. With the screen off it runs iNetwork only in
	 * mode 3 with the Gsm flag false, or in mode 1. The screen-off branch calls gp.createPref on
	 * the existing gp, so createContext must already have run on this instance.
	 */
	public void iNetworkSet(Context context) {
		if(isScreenOn(context)) {
			createContext(context);
			iNetwork();
		} else {
			gp.createPref(context);
			if(gp.getCustomValues("Gsm") == false & gp.getMod() == 3) {
				createContext(context);
				iNetwork();
			} else if(gp.getMod() == 1) {
				createContext(context);
				iNetwork();
			}
		}
	}
	
	/**
	 * "mobile" reports whether mobile data is enabled, not whether it is connected; "wifi" is true
	 * for CONNECTED or CONNECTING; any other string returns false. The method also refreshes the
	 * connMgr, telmanager and wifi fields.
	 */
	public boolean InternetConnection(String type) {
		connection = false;
		connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		telmanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		NetworkInfo.State wifiCon = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	        if (type.equals("mobile")) {
	           if(checkData()) {
	        	   connection = true;
	           } else {
	        	   connection = false;
	           }
	        } else if (type.equals("wifi")) {
	        	if(wifiCon == NetworkInfo.State.CONNECTED || wifiCon == NetworkInfo.State.CONNECTING) {
	        		connection = true;
	        	} else {
	        		connection = false;
	        	}
	        }
	        return connection;
	}
	
	/**
	 * Calls TelephonyManager's getDataEnabled through reflection; any exception, including a
	 * missing method, leaves the result false.
	 */
	public boolean getMobileDataState() {
        check = false;
        try {
			telmanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            method = telmanager.getClass().getDeclaredMethod("getDataEnabled");
            if (method != null) {
                check = (Boolean) method.invoke(telmanager);
            }
        } catch (Exception e) {}
        return check;
    }

	public boolean checkBt() {
		check = false;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter.isEnabled() == true) {
			check = true;
		} else if (mBluetoothAdapter.isEnabled() == false) {
			check = false;
		}
		return check;
	}
	
	public boolean checkWf() {
		check = false;
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if(wifi.isWifiEnabled() == false) {
			check =  false;
		} else if (wifi.isWifiEnabled() == true) {
			check = true;
		}
		return check;
	}
	
	/**
	 * Substring test on the comma-separated allowed-provider list, so "network,gps" gives true and
	 * "network" gives false.
	 */
	public boolean checkGps() {
		check = false;
		provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	    if(provider.contains("gps")){
	    	check = true;
	    } else {
	    	check = false;
	    }
		return check;
	}
	
	/**
	 * Lollipop and later ask TelephonyManager through reflection; older releases read the
	 * "mobile_data" secure value, where 1 counts as on and anything else as off.
	 */
	public boolean checkData() {
		check = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		if(getMobileDataState()) {
			check = true;
		} else {
			check = false;
		}
	}	else  if(gp.getSecureValue("mobile_data") == 1) {
		check = true;
	} else {
		check = false;
	}
		return check;
	}
	
	/**
	 * Reads the non-public isWifiApEnabled through reflection; any Throwable leaves the result
	 * false.
	 */
	public boolean checkWfTet() {
 	        check = false;
 	        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
 	        boolean enabled = false;
 	        try
 	        {
 	                Method method = wifi.getClass().getDeclaredMethod("isWifiApEnabled");
 	                method.setAccessible(true);
 	                enabled = (Boolean) method.invoke(wifi);
 	        } catch (Throwable ignored) {}
 	        return enabled;
	}
	
	public boolean checkSync() {
		check = false;
		if(ContentResolver.getMasterSyncAutomatically()  == true) {
			check = true;
		} else {
			check = false;
		}
		return check;
	}
	
	/**
	 * True when the current preferred network mode equals the configured save type, which means
	 * true stands for "GSM in power-save". Up to Lollipop it reads the plain key. Above Lollipop
	 * it reads the key suffixed with the first active subscription id, so id 1 reads
	 * "preferred_network_mode1", and it falls back to the plain key when that gives -1 or no
	 * subscription is active.
	 */
	public boolean checkGsm() {
	check = false;
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
			prefNetwork = gp.getSecureValue("preferred_network_mode");
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			int defaultSubscriptionId = 9;
			SubscriptionManager mSubscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			if (!IsNullOrEmpty(mSubscriptionManager.getActiveSubscriptionInfoList())) {
				defaultSubscriptionId = mSubscriptionManager.getActiveSubscriptionInfoList().get(0).getSubscriptionId();
			}
		    prefNetwork = gp.getSecureValue("preferred_network_mode" + String.valueOf(defaultSubscriptionId));
		  	if ((prefNetwork == -1) || IsNullOrEmpty(mSubscriptionManager.getActiveSubscriptionInfoList())) {
		  		
		  		prefNetwork = gp.getSecureValue("preferred_network_mode");
		  	}
		}
			// Each call to changeNetworkType("save") rereads the preference, so the two
			// comparisons cannot disagree unless the value changes between them.
			if(prefNetwork == changeNetworkType("save")) {
				check = true;
			} else if (prefNetwork !=  changeNetworkType("save")){
				check = false;
			}
			return check;
	}
	
	/**
	 * True for RINGING or OFFHOOK and false for IDLE; the call state is read up to four times.
	 */
	public boolean isCalling() {
		check = false;
		telmanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if ((telmanager.getCallState() != TelephonyManager.CALL_STATE_RINGING) &  (telmanager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK)) {
			check = false;
		} else if ((telmanager.getCallState() == TelephonyManager.CALL_STATE_RINGING) | (telmanager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)) {
			check = true;
		}
		return check;
	}
	
	/**
	 * Uses its parameter rather than the field, so it works before createContext. Above KitKat,
	 * any display not in STATE_OFF counts as on, so doze states count as on too; older releases
	 * ask PowerManager.
	 */
	public boolean isScreenOn(Context context) {
		boolean check = false;
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
		    dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
		    boolean screenOn = false;
		    for (Display display : dm.getDisplays()) {
		        if (display.getState() != Display.STATE_OFF) {
		            screenOn = true;
		        }
		    }
		    check = screenOn;
		} else {
			powm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			check = powm.isScreenOn();
		}
	    return check;
	}
	
	/**
	 * "save" reads gsmPowerSave with a default of 1 and "normal" reads gsmNormal with a default of
	 * 0, where "error" from the preference means unset; any other string returns 1. A stored
	 * non-numeric value makes Integer.valueOf throw NumberFormatException.
	 */
	public int changeNetworkType(String mod) {
			String value = "1";
			if(mod.equals("save")) {
			value = gp.getDefaultStringValues("gsmPowerSave");
				if(value.equals("error")) {
					value = "1";
			}
		}
			if(mod.equals("normal")) {
				value = gp.getDefaultStringValues("gsmNormal");
					if(value.equals("error")) {
						value = "0";
				}
			}
			return Integer.valueOf(value);
	}
	
	
	/**
	 * Tethering is stopped first. Because wifiTetheringOnOff(false) also disables Wi-Fi when it is
	 * on, setWifiEnabled then sets the requested state.
	 */
	public void wfOnOff(boolean turn) {
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if(checkWfTet() == true) {
			wifiTetheringOnOff(false);
		}
		if(turn == true) {
			wifi.setWifiEnabled(true);
		} else {
			wifi.setWifiEnabled(false);
		}
	}
	
	public void btOnOff(boolean turn) {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(turn == true) {
			mBluetoothAdapter.enable();
		} else {
			mBluetoothAdapter.disable();
		}
	}
	
	/**
	 * Enabling with the Sim1 flag calls dualData(1), with Sim2 calls dualData(2), and with neither
	 * switches data by OS version. Disabling with either SIM flag set calls dualData(0); otherwise
	 * it uses the same version paths. Those paths are field reflection below KitKat, hidden
	 * ConnectivityManager method on KitKat, and the svc shell command from Lollipop on.
	 */
	public void mobConOnOff(boolean turn) {
        if(turn == true) {
        	if(gp.getCustomValues("Sim1") == true) {
        		dualData(1);
        	} else if (gp.getCustomValues("Sim2") == true) {
        		dualData(2);
        	} else if (gp.getCustomValues("Sim1") == false & gp.getCustomValues("Sim2") == false) {
        		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    MobDataJB(turn);
        		} else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH) {
        			MobDataKK(turn);
				} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					gp.doExec(LmobDataOn);
				}
        		
        	}
        }

               if(turn == false) {
                	if(gp.getCustomValues("Sim1") == false & gp.getCustomValues("Sim2") == false) {
                		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            MobDataJB(turn);
                		} else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH) {
                			MobDataKK(turn);
        				} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        					gp.doExec(LmobDataOff);
        				}
        
        			} else  {
                       dualData(0);
                	}
		} 
	}
	
	/**
	 * Selects the normal or save network type from changeNetworkType; nothing changes while a call
	 * is ringing or active, so a later call must retry.
	 */
	public void gsmOnOff(boolean turn) {
		
             if(turn == true) {
            	 if(isCalling() == false) {
            		 GsmMod(changeNetworkType("normal"));
            	 }
             }
             
             if(turn == false) {
            	 if(isCalling() == false) {
            		 GsmMod(changeNetworkType("save"));
            	 }
             }
	}
	
	/**
	 * Below KitKat the same settings-widget broadcast is sent for both values of turn. From KitKat
	 * up to M the full provider list is rewritten; from M on, providers are added or removed.
	 */
	public void gpsOnOff(boolean turn) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
            intent.setData(Uri.parse("3"));
            context.sendBroadcast(intent);
            
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT & Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {   
			
                	if(turn == false) {
                		gp.doExec(LgpsOff);
                		
                	} else if(turn == true) {
                		gp.doExec(LgpsOn);
                		
                	}
                	} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	                		if(turn == false) {
		                		gp.doExec(MgpsOff);
		                	} else if(turn == true) {
		                		gp.doExec(MgpsOn);
		                		
		                	}
	                	} 
	}

	/**
	 * Wi-Fi is disabled first when it is on. The first declared method named setWifiApEnabled is
	 * invoked with a null configuration and turn; invocation failures are ignored and the loop
	 * stops after that one method.
	 */
	public void wifiTetheringOnOff(boolean turn) {
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if(checkWf() == true) {
			wifi.setWifiEnabled(false);
		}
		Method[] wmMethods = wifi.getClass().getDeclaredMethods();
        for (Method method: wmMethods) {
             if (method.getName().equals("setWifiApEnabled")) {
                 try {
					method.invoke(wifi, null, turn);
				} catch (Exception e) {
				}        
                           break;
             }
        }
		
	}
	
	/**
	 * Changes the device-wide master auto-sync switch, not sync for one account.
	 */
	public void syncOnOff(boolean turn) {
		ContentResolver.setMasterSyncAutomatically(turn);
	}
	/**
	 * Disabling acts only when Bluetooth is on and then sets "bt" true; enabling acts only when
	 * "bt" is true and then clears it. If Bluetooth was already off before the disable pass, the
	 * flag stays unchanged and the enable pass leaves it off.
	 */
	public void btDisableEnable(boolean turn) {
		if(gp.getDefaultBoolValues("bt") == true & turn == true) {
		    btOnOff(turn);
		    gp.setDefaultBoolValues("bt", false);
		}  else if (turn == false & checkBt() == true) {
			btOnOff(turn);
			gp.setDefaultBoolValues("bt", true);
		}
	}
	
	/**
	 * Same restore-flag pattern as btDisableEnable, keyed "wf".
	 */
	public void wfDisableEnable(boolean turn) {
		if(gp.getDefaultBoolValues("wf") == true & turn == true) {
			wfOnOff(turn);
			gp.setDefaultBoolValues("wf", false);
		} else if (turn == false & (checkWf() == true)) {
			wfOnOff(turn);
			gp.setDefaultBoolValues("wf", true);
		}
	}
	
	/**
	 * Same restore-flag pattern as btDisableEnable, keyed "gpss".
	 */
	public void gpsDisableEnable(boolean turn) {
	       if(gp.getDefaultBoolValues("gpss") == true & turn == true) {
	           gpsOnOff(turn);
	           gp.setDefaultBoolValues("gpss", false);
	       } else if (turn == false & checkGps() == true) {
	    	   gpsOnOff(turn);
	    	   gp.setDefaultBoolValues("gpss", true);
	       }
	}
	
	/**
	 * Same restore-flag pattern as btDisableEnable, keyed "mcon"; the disable check goes through
	 * checkData, so its source depends on the OS version.
	 */
	public void mobDataDisableEnable(boolean turn) {
        if(gp.getDefaultBoolValues("mcon") == true & turn == true) {
        	mobConOnOff(turn);
        	gp.setDefaultBoolValues("mcon", false);
        } else if (turn == false & checkData() == true) {
        	mobConOnOff(turn);
        	gp.setDefaultBoolValues("mcon", true);
        }
	}
	
	/**
	 * Same restore-flag pattern as btDisableEnable, keyed "wftet".
	 */
	public void wfTetDisableEnable(boolean turn) {
		if(gp.getDefaultBoolValues("wftet") == true & turn == true) {
			wifiTetheringOnOff(turn);
			gp.setDefaultBoolValues("wftet", false);
		} else if (turn == false & checkWfTet() == true) {
			wifiTetheringOnOff(turn);
			gp.setDefaultBoolValues("wftet", true);
		}
	}
	
	/**
	 * Same restore-flag pattern as btDisableEnable, keyed "syc".
	 */
	public void syncDisableEnable(boolean turn) {
		if(gp.getDefaultBoolValues("syc") == true & turn == true) {
			syncOnOff(turn);
			gp.setDefaultBoolValues("syc", false);
		} else if (turn == false & checkSync() == true) {
			syncOnOff(turn);
			gp.setDefaultBoolValues("syc", true);
		}
	}
	/**
	 * Core 0 is never touched, and a cpuNumber of -1 does nothing. Control 0 writes 0 to
	 * cpu1..cpuNumber's online file and sets it to mode 444, so cpuNumber 3 gives six commands.
	 * Control 1 ignores cpuNumber and uses availableProcessors()-1: it sets each online file to
	 * mode 664 and appends "start mpdecision", so four processors give four commands. All commands
	 * go to doExec together once the loop reaches the last core.
	 */
	public void CoreControl(int control, int cpuNumber) {
		if(cpuNumber != -1) {
			commands = new String[cpuNumber*2];
			cpuList = new ArrayList<String>();
	  		cpuList.clear();
			if(String.valueOf(control).equals("1")) {
				 cpuNumber = Runtime.getRuntime().availableProcessors()-1;
				 commands = new String[cpuNumber+1];
		    	}
	    	for (int core = 1; core <=cpuNumber; core++) {
	    		if(String.valueOf(control).equals("1")) {
	    	        cpuList.add("chmod 664 /sys/devices/system/cpu/cpu"+String.valueOf(core)+"/online");
	    		}
	        	if(String.valueOf(control).equals("0")) {
	        		cpuList.add("echo "+String.valueOf(control)+" > /sys/devices/system/cpu/cpu"+String.valueOf(core)+"/online");
	        		cpuList.add("chmod 444 /sys/devices/system/cpu/cpu"+String.valueOf(core)+"/online");
	        	}    
	        	if(core == cpuNumber) {
	        	if (String.valueOf(control).equals("1")) {
	        		 cpuList.add("start mpdecision");
	        	}
	        	// For control 0 the array sized cpuNumber*2 fits the list exactly, and for control
	        	// 1 the size cpuNumber+1 does.
	        	commands = cpuList.toArray(commands);
	        	gp.doExec(commands);
	        	} 
	  		}
		}
	}
	
    /**
     * true takes cores 1..cores offline (control 0); false runs the control 1 path.
     */
    public void cpuGovernor(boolean turn, int cores) {
    	if(turn == true) {
    		CoreControl(0,cores);
    		} else if (turn == false) {
    		CoreControl(1,cores);
    		}
        }
	
	/**
	 * Reads ConnectivityManager's private mService field and calls its setMobileDataEnabled
	 * through reflection; any failure is printed and the data state stays as it was.
	 */
	public void MobDataJB(boolean mobileDataEnabled){
			try {
				connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				conmanClass = Class.forName(connMgr.getClass().getName());
				iConnectivityManagerField = conmanClass.getDeclaredField("mService");
				iConnectivityManagerField.setAccessible(true);
				iConnectivityManager = iConnectivityManagerField.get(connMgr);
				iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
				setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
                setMobileDataEnabledMethod.setAccessible(true);
				setMobileDataEnabledMethod.invoke(iConnectivityManager, mobileDataEnabled);
			} catch(Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Calls the non-public setMobileDataEnabled on ConnectivityManager itself; the reflected
	 * method is kept in the static method field.
	 */
	public void MobDataKK(boolean mobileDataEnabled){
		connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		method.setAccessible(true);

		try {
			method.invoke(connMgr, mobileDataEnabled);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the SIM id to a system setting and broadcasts it in the "simid" extra; mobConOnOff
	 * passes 0 when disabling.
	 */
	public void dualData(long simId) {
		Settings.System.putLong(context.getContentResolver(), "gprs_connection_sim_setting", simId);
		Intent i = new Intent("android.intent.action.DATA_DEFAULT_SIM");
		i.putExtra("simid", simId);
		context.sendBroadcast(i);
	}
	
	/**
	 * Without the gsmRootMode flag, the same mode is sent as three broadcasts with different
	 * action names and extras, for different receivers. With the flag set, RootGsmMode is used
	 * instead.
	 */
	public void GsmMod(int mode) {
		if(gp.getCustomValues("gsmRootMode") == false) {
	        CmGsmMode(mode);
	        MtkGsmMod(mode);
	        GravityGsmMode(mode);
		} else {
		    RootGsmMode(mode);	
		}
	}

	public void MtkGsmMod(int mode) {
		Intent intent = new Intent("com.android.phone.NETWORK_MODE_CHANGE");
		intent.putExtra("com.android.phone.NETWORK_MODE_CHANGE", mode);
		context.sendBroadcast(intent);
	}

	public void GravityGsmMode(int mode) {
		Intent i = new Intent("gravitybox.intent.action.CHANGE_NETWORK_TYPE");
		i.putExtra("networkType", mode);
		context.sendBroadcast(i);
	}

	public void CmGsmMode(int mode) {
		Intent intent = new Intent( "com.android.internal.telephony.MODIFY_NETWORK_MODE");
		intent.putExtra("networkMode", mode);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Acts only on Lollipop and later; reflection failures while finding the transaction code are
	 * printed and swallowed.
	 */
	public void RootGsmMode(int gsmMode) {
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setPreferredNetworkType(context, gsmMode);
			}
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	
	// Looks up the binder transaction code of ITelephony.setPreferredNetworkType via reflection
	private static String get3gTransactionCode(Context context)
			throws ClassNotFoundException, NoSuchMethodException,
			InvocationTargetException, IllegalAccessException,
			NoSuchFieldException {
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		Class<?> mTelephonyClass = Class.forName(mTelephonyManager.getClass()
				.getName());
		Method mTelephonyMethod = mTelephonyClass.getDeclaredMethod("getITelephony");
		mTelephonyMethod.setAccessible(true);
		Object mTelephonyStub = mTelephonyMethod.invoke(mTelephonyManager);

		Class<?> mTelephonyStubClass = Class.forName(mTelephonyStub.getClass()
				.getName());
		// The ITelephony object is a binder proxy nested inside the AIDL stub class, which
		// declares the TRANSACTION_ constants; getDeclaringClass steps out to that stub.
		Class<?> mClass = mTelephonyStubClass.getDeclaringClass();
		Field[] declaredFields;
		declaredFields = mClass.getDeclaredFields();
		for (Field f : declaredFields) {
			// The first field whose name contains the text wins, and its static int value is
			// returned as a decimal string.
			if (f.getName().contains("TRANSACTION_setPreferredNetworkType")) {
				Field field = mClass.getDeclaredField(f.getName());
				field.setAccessible(true);
				return String.valueOf(field.getInt(null));
			}
		}
		throw new NoSuchFieldException();
	}

	private static void setPreferredNetworkType(Context context,
			int preferredType) throws ClassNotFoundException,
			NoSuchMethodException, NoSuchFieldException,
			IllegalAccessException, InvocationTargetException {

		// The result feeds "service call phone <code> i32 [subId] i32 <type>". For example,
		// subscription 1 and type 1 above Lollipop give "... i32 1 i32 1" when a per-subscription
		// setting exists. At exactly Lollipop the subscription argument is always left out, and
		// below Lollipop nothing runs.
		String transactionCode = get3gTransactionCode(context);

		String command = null;
        SubscriptionManager mSubscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {

		if (transactionCode != null && transactionCode.length() > 0) {
	    	int defaultSubscriptionId = 9;
			if (!IsNullOrEmpty(mSubscriptionManager.getActiveSubscriptionInfoList())) {
				defaultSubscriptionId = mSubscriptionManager.getActiveSubscriptionInfoList().get(0).getSubscriptionId();
			}
			int prefNetwork = android.provider.Settings.Global.getInt(context.getContentResolver(), "preferred_network_mode" + String.valueOf(defaultSubscriptionId), -1);
			// No per-subscription setting: use the single-argument form of the call
			if(prefNetwork == -1) {
				command = "service call phone " +transactionCode+ " i32 " + preferredType;
			} else {
		    command = "service call phone " +transactionCode+ " i32 " +String.valueOf(defaultSubscriptionId)+ " i32 " + preferredType;
			}
			executeCommandViaSu(context, "-c", command);
		}
		
		} else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
		if (transactionCode != null && transactionCode.length() > 0) {
		     command = "service call phone " + transactionCode + " i32 " + preferredType;
			executeCommandViaSu(context, "-c", command);
		}
		}
	}

	// Tries the su binary from PATH first, then the usual fixed locations
	private static void executeCommandViaSu(Context context, String option,
			String command) {
		boolean success = false;
		String su = "su";
		// A later su path is tried only when exec of the earlier one throws IOException. Only a
		// successful process launch is checked, not the command's exit status, and any other
		// Throwable is rethrown.
		for (int i = 0; i < 3; i++) {
			if (i == 1) {
				su = "/system/xbin/su";
			} else if (i == 2) {
				su = "/system/bin/su";
			}

			try {
				Runtime.getRuntime().exec(new String[] { su, option, command });
				success = true;
				break;
			} catch (IOException e) {
			} catch (Throwable e) {
				throw e;
			}
		}
	}
	
	/**
	 * Calls killBackgroundProcesses for every installed package except system ones and this app
	 * itself.
	 */
	public void taskkill() {
		pm = context.getPackageManager();
		packages = pm.getInstalledApplications(0);
    	mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	for (ApplicationInfo applicationInfo : packages) {
	    // FLAG_SYSTEM is bit value 1, so the masked result is 1 exactly for system apps.
	    if((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) 
	    {
		continue;
	    }
	    if(applicationInfo.packageName.equals(context.getPackageName())) {
	    continue;
	    }
	           mActivityManager.killBackgroundProcesses(applicationInfo.packageName);
	  }
	}
	
    /**
     * Returns true for null or for a size of 0.
     */
    public static <T> boolean IsNullOrEmpty(Collection<T> list) {
        return !(list != null && list.size() >= 1);
    }
		
	}
