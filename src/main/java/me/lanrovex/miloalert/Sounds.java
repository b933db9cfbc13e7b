/*
 * Downloads the notification sounds listed in custom preferences into files/sounds. A
 * comma-separated "loadedSounds" preference records which ids are on disk, and "allSoundsLoaded"
 * is set once every wanted id is present. loadSounds does the work. It is called by MainService,
 * and by loadSoundsInsistingly, which retries every 3 s on a background thread while handlers are
 * registered, then runs them on the UI thread. Preference access is guarded by
 * Common.customPreferencesLock, and the whole load by Data.dataLock.
 */
package me.lanrovex.miloalert;

import android.app.Activity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.custom.JSONArray;
import org.json.custom.JSONObject;

public class Sounds {

	public interface SoundsLoadedHandler { public void handle(); }
	
	/**
	 * The retry loop runs only while this list is non-empty. callHandlers iterates over a copy, so
	 * a handler may remove itself while it is being called.
	 */
	public static ArrayList<SoundsLoadedHandler> handlers = new ArrayList<SoundsLoadedHandler>();
	
	public static void loadSoundsInsistingly(final Activity activity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean allSoundsLoaded;
				synchronized (Common.customPreferencesLock) {
					allSoundsLoaded = Common.customSharedPreferences.getBoolean("allSoundsLoaded", false);
				}
				if (!allSoundsLoaded) {
					// Stops once every sound is present or no handler is registered any longer;
					// each failed round sleeps 3 s before trying again.
					while (!allSoundsLoaded && handlers.size() > 0) {
						loadSounds();
						
						synchronized (Common.customPreferencesLock) {
							allSoundsLoaded = Common.customSharedPreferences.getBoolean("allSoundsLoaded", false);
						}
						
						if (allSoundsLoaded && handlers.size() > 0) {
							callHandlersOnUIThread(activity);
						} else if (!allSoundsLoaded) {
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {}
						}
					}
				}
				else {
					callHandlersOnUIThread(activity);
				}
			}
		}).start();
	}
	
	private static void callHandlersOnUIThread(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callHandlers();
			}
		});
	}
	
	private static void callHandlers() {
		// Iterating over a copy avoids ConcurrentModificationException when a handler changes the
		// list.
		for (SoundsLoadedHandler handler : new ArrayList<SoundsLoadedHandler>(handlers)) {
			handler.handle();
		}
	}
	
	/**
	 * Static synchronized, so at most one load runs at a time across all threads. It returns at
	 * once when allSoundsLoaded is already true.
	 */
	public synchronized static void loadSounds() {		
		boolean allSoundsLoaded;
		synchronized (Common.customPreferencesLock) {
			allSoundsLoaded = Common.customSharedPreferences.getBoolean("allSoundsLoaded", false);
		}
		if (!allSoundsLoaded) {
			synchronized (Data.dataLock) {
				
				// "" splits into [""], so the check is needed; "3,7" gives ids 3 and 7.
				String[] loadedSoundsStr = Common.customSharedPreferences.getString("loadedSounds", "").split(",");
				ArrayList<Integer> loadedSoundIds = new ArrayList<Integer>();
				if (!loadedSoundsStr[0].equals("")) {
					for (int i = 0; i < loadedSoundsStr.length; i++) {
						loadedSoundIds.add(Integer.parseInt(loadedSoundsStr[i]));
					}
				}
				
				ArrayList<JSONObject> sounds = new ArrayList<JSONObject>();
				
				ArrayList<Integer> ids = new ArrayList<Integer>();
				
				// The next-article sound is wanted first, then every enabled default whose id is
				// not yet wanted, so a default with the same id is skipped.
				if (Common.customSharedPreferences.getBoolean("nextArticleSound_Available", false)) {
					JSONObject obj = new JSONObject(Common.customSharedPreferences.getString("nextArticleSound", null));
					sounds.add(obj);
					ids.add(obj.getInt("id"));
				}
				
				JSONArray arr = new JSONArray(Common.customSharedPreferences.getString("defaultSounds", "[]"));
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					int id = obj.getInt("id");
					boolean enabled = obj.getInt("enabled") == 1;
					if (enabled && !ids.contains(id)) {
						sounds.add(obj);
						ids.add(id);
					}
				}
				

				
				// cleanup
				for (int i = 0; i < loadedSoundIds.size(); i++) {
					int id = loadedSoundIds.get(i);
					if (!ids.contains(id)) {
						loadedSoundIds.remove(i);
						for (File file : new File(Common.applicationContext.getFilesDir().getPath() + "/sounds").listFiles()) {
							if (file.getName().startsWith(id + ".")) {
								file.delete();
							}
						}
						i--;
						
						storeLoadedSounds(loadedSoundIds);
					}
				}
				
				// Each successful download is saved at once, so progress survives a later failure.
				// A failed sound is only logged and is tried again on the next call.
				for (JSONObject sound : sounds) {
					int soundId = sound.getInt("id");
					if (loadedSoundIds.contains(soundId)) continue;
					try {
						loadSound(soundId, sound);
						loadedSoundIds.add(soundId);
						
						storeLoadedSounds(loadedSoundIds);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// With no wanted ids this stays true, so the flag is still set.
				boolean allLoaded = true;
				for (int id : ids) {
					if (!loadedSoundIds.contains(id)) {
						allLoaded = false;
						break;
					}
				}
				
				if (allLoaded) {
					Common.setPrefEditor();
					synchronized (Common.customPreferencesLock) {
						Common.prefEditor.putBoolean("allSoundsLoaded", true);
						Common.prefEditor.commit();
					}
				}
			}
		}
	}

	/**
	 * [3, 7] gives "3,7," and then "3,7"; an empty list stores "".
	 */
	private static void storeLoadedSounds(ArrayList<Integer> loadedSoundIds) {
		String loadedSoundsStr = "";
		for (int soundId : loadedSoundIds) {
			loadedSoundsStr += soundId + ",";
		}
		if (loadedSoundsStr.length() > 0) {
			loadedSoundsStr = loadedSoundsStr.substring(0, loadedSoundsStr.length() - 1);
		}
		
		Common.setPrefEditor();
		synchronized (Common.customPreferencesLock) {
			Common.prefEditor.putString("loadedSounds", loadedSoundsStr);
			Common.prefEditor.commit();
		}
	}


	/**
	 * Makes the files directory, the sounds folder and each file readable by all users. Data goes
	 * to a temporary cache file that is then renamed, so a half-downloaded file never carries the
	 * final name. An existing file returns early and still counts as loaded.
	 */
	private static void loadSound(int soundId, JSONObject sound) throws Exception {
		Common.applicationContext.getFilesDir().setReadable(true, false);
		
		File soundsFolder = new File(Common.applicationContext.getFilesDir().getPath() + "/sounds");
		if (!soundsFolder.exists()) {
			soundsFolder.mkdirs();
			soundsFolder.setReadable(true, false);
			soundsFolder.setExecutable(true, false);
		}
		
		File f = new File(soundsFolder, soundId + "." + sound.getString("extension"));
		// The extension comes from the preference JSON; comparing canonical paths rejects names
		// such as "../x" that would resolve outside the sounds folder.
		if (!isInsideFolder(soundsFolder, f)) {
			throw new IOException("Sound file path outside of sounds folder: " + f.getPath());
		}
		if (f.exists()) return;
		
		File tempFile = File.createTempFile("sound", null, Common.applicationContext.getCacheDir()); 
		
	    URL url = new URL("http://sounds-server.example:81/data/sounds/" + soundId + '.' + sound.getString("extension"));
	    HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
	    try {
	        InputStream is = ucon.getInputStream();
	        BufferedInputStream inStream = new BufferedInputStream(is); 
	        FileOutputStream fos = new FileOutputStream(tempFile); 

	        try {
	            byte[] buff = new byte[1024];
	            int current = 0; 
	            while ((current = inStream.read(buff, 0, buff.length)) != -1) {
	                fos.write(buff, 0, current);
	            }
	        } finally {
	            fos.close();
	            inStream.close();
	        }
	    
	        tempFile.renameTo(f);
	        f.setReadable(true, false);
	    } finally {
	        ucon.disconnect();
	        // After a successful rename the temporary file no longer exists, so this only removes
	        // leftovers from a failed download.
	        tempFile.delete();
	    }
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// The trailing separator keeps a sibling such as "/sounds2/a" from matching "/sounds".
		String folderPath = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(folderPath);
	}

}
