/*
 * Polls the article-list page of each subscribed source on a repeating alarm and posts one
 * notification per article that appeared since the last run. schedule() arms or cancels the alarm
 * that starts this IntentService. onCreate fills Common's static context and preferences.
 * onHandleIntent then runs on the worker thread: it loads Data, downloads sounds through Sounds,
 * and visits each subscribed source. Each source keeps the newest seen post id in custom
 * preferences under "<source>_lastPostId". On the first visit only that id is recorded, and
 * nothing is notified.
 */
package me.lanrovex.miloalert;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.custom.JSONArray;
import org.json.custom.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainService extends IntentService {
	
	
	/**
	 * Probes with FLAG_NO_CREATE, which returns null when no matching PendingIntent exists. So
	 * running tells whether an alarm intent was made before. Any subscription re-arms the alarm.
	 * With none, it is cancelled only if it existed. Every getService call here uses request code
	 * 0 and the same intent, so they all refer to one PendingIntent.
	 */
	public static void schedule() {		
		Common.setDefaultSharedPreferences();
		
		Intent intent = new Intent(Common.applicationContext, MainService.class);
		PendingIntent pending;
		boolean running;
		
		pending = PendingIntent.getService(Common.applicationContext, 0, intent,  PendingIntent.FLAG_NO_CREATE);
		running = pending != null;
		
		boolean subscribed = Common.defaultSharedPreferences.getBoolean("milo_subscribed", false) || 
				Common.defaultSharedPreferences.getBoolean("allum_subscribed", false);
		
		if (subscribed) {
			pending = PendingIntent.getService(Common.applicationContext, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarm;
			alarm = (AlarmManager) Common.applicationContext.getSystemService(Context.ALARM_SERVICE);
			// The interval is stored as a string of minutes: "3" becomes 3 * 60000L = 180000 ms,
			// and a non-numeric value makes Integer.valueOf throw. The first run comes 10 s later
			// on the elapsed-time clock, which keeps counting through deep sleep, and WAKEUP wakes
			// the device.
			long frequency = Integer.valueOf(Common.defaultSharedPreferences.getString("service_interval_minutes", "3")) * 60000L;
			alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10 * 1000, frequency, pending);
		}
		else if (running) {
			pending = PendingIntent.getService(Common.applicationContext, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarm;
			alarm = (AlarmManager) Common.applicationContext.getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(pending);
		}
	}

	/**
	 * IntentService needs a no-argument constructor; the string names its worker thread.
	 */
	public MainService() {
		super("MainService's worker thread");
	}
	
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    return activeNetwork != null && activeNetwork.isConnected();
	} 
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The context must be set before the resources and preferences, which are reached through
		// it; onHandleIntent relies on all four.
		Common.setApplicationContext(getApplicationContext());
		Common.setResources();
		Common.setDefaultSharedPreferences();
		Common.setCustomSharedPreferences();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// With no connected network the run does nothing, and the alarm tries again next interval.
		if (isNetworkAvailable()) {
			try {
				// A failed load is only printed; the dataVersion check below decides whether to go
				// on, so data stored by an earlier successful load still allows polling.
				Data.loadData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A stored dataVersion of -1 or none means no data has been saved yet.
			boolean dataReady = Common.customSharedPreferences.getInt("dataVersion", -1) != -1;
			
			if (dataReady) {
				Sounds.loadSounds();
				
				doSources();
			}
		}
	}

	private void doSources() {
		for (String source : Data.SOURCES) {
			if (Common.defaultSharedPreferences.getBoolean(source + "_subscribed", false)) {
				doSource(source);
			}
		}
	}

	/**
	 * Any exception while fetching or parsing returns quietly before setLastPostId, so the next
	 * run starts from the same saved id. The finally block closes the stream and the connection
	 * either way.
	 */
	private void doSource(String source) {
		try {
			URL url = new URL(Data.URLS.get(source));
			
			HttpURLConnection conn = null;
			InputStream stream = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setUseCaches(false);
				conn.connect();
				stream = conn.getInputStream();
				
				// A null charset lets Jsoup detect the encoding; the base URI is what later
				// resolves "abs:href".
				Document doc = Jsoup.parse(stream, null, Data.URLS.get(source));
				
				Elements posts = doc.body().select(".article-list > .post");
				
				if (posts.size() > 0) {
					Integer lastIndex = null;
							
					String lastPostId;
					lastPostId = Common.customSharedPreferences.getString(source + "_lastPostId", null);
					
					if (lastPostId != null) {
						// not(":not(.post-ID)") keeps only posts with class post-ID. Posts are
						// taken as newest first: if the saved id sits at index 3, posts 0 to 2 are
						// new, and index 0 gives an empty list. A saved id that is absent or
						// missing from the page leaves lastIndex null, so nothing is notified.
						Elements match = posts.not(":not(.post-" + lastPostId + ")");
						if (match.size() > 0) {
							lastIndex = posts.indexOf(match.get(0));
						}
					}

					if (lastIndex != null) {
						List<Element> newPosts = posts.subList(0, lastIndex);
						
						notifyOfNewPosts(source, newPosts);
					}
					
					// The newest post on the page is always recorded, even when no notification
					// was sent.
					setLastPostId(source, posts.get(0));
				}

			} catch (Exception e) {
				return;
			} finally {
				if (stream != null) {
					try { stream.close(); } catch (IOException e) { }
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			
		} catch (MalformedURLException e) {
			return;
		}
	}

	private void setLastPostId(String source, Element element) {
		// An id of "post-123" gives "123". An id without "post-" splits into one element, so [1]
		// throws, and doSource catches it.
		String lastPostId = element.attr("id").split("post-")[1];
		Common.setPrefEditor();
		Common.prefEditor.putString(source + "_lastPostId", lastPostId);
		Common.prefEditor.commit();
	}

	/**
	 * Sound priority per notification: the one-shot custom milo sound, then a random enabled
	 * default milo sound, then a random bundled author resource, then the system default.
	 */
	private void notifyOfNewPosts(String source, List<Element> posts) {
		
		Data.parseAvailableSounds();
		
		String sourceName = Data.NAMES.get(source);
		int sourceLargeIcon = Data.LARGE_ICONS.get(source);
		
		// load authors' sounds
		ArrayList<JSONObject> miloDefaultSounds = null;
		JSONObject miloCustomSound = null;
		ArrayList<Integer> authorSounds = null;
		if (source.equals("milo")) {
			synchronized (Common.customPreferencesLock) {
				// Milo sounds are used only once Sounds has marked every wanted sound as on disk,
				// so the files they name exist. Otherwise both stay null and the notification
				// falls through to a later branch.
				if (Common.customSharedPreferences.getBoolean("allSoundsLoaded", false)) {
					
					boolean hasCustom = Common.customSharedPreferences.getBoolean("nextArticleSound_Available", false);
					boolean customOn = Common.defaultSharedPreferences.getBoolean("milo_custom_next_article_sound", false);
					
					if (hasCustom && customOn) {
						miloCustomSound = new JSONObject(Common.customSharedPreferences.getString("nextArticleSound", null));
					}
										
					JSONArray arr = new JSONArray(Common.customSharedPreferences.getString("defaultSounds", "[]"));
					
					miloDefaultSounds = new ArrayList<JSONObject>();
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						// A default sound needs both enabled == 1 from the server data and the
						// user's own userEnabled flag.
						if (obj.getInt("enabled") == 1 && obj.getBoolean("userEnabled")) {
							miloDefaultSounds.add(obj);
						}
					}
					
					// A custom sound is waiting, but the user has turned the option off, so its
					// availability is cleared and it is not offered later.
					if (hasCustom && !customOn) {
						Common.prefEditor.putBoolean("nextArticleSound_Available", false);
						Common.prefEditor.commit();
					}
				}
			}			
		}
		else {
			authorSounds = Data.availableSounds.get(source);
		}
		
		
		
		
		for (Element post : posts) {
			String title = post.select("h2.title").text();
			String excerpt = post.select(".excerpt").text();
			// The numeric post id is both the notification id and the PendingIntent request code.
			// So each article gets its own notification and click intent, and the same id again
			// replaces them.
			int id = Integer.valueOf(post.attr("id").split("post-")[1]);
			// Takes the href of the post's direct <a> children, resolved to an absolute URL
			// against the page.
			String url = post.children().not(":not(a)").attr("abs:href");

			String notificationTitle = "New article from " + sourceName + "!";
			
			NotificationCompat.Builder mNotifyBuilder;
			mNotifyBuilder = new NotificationCompat.Builder(getApplicationContext());
			mNotifyBuilder.setContentTitle(notificationTitle);
			mNotifyBuilder.setContentText(title);
			mNotifyBuilder.setTicker(notificationTitle + "\n" + title);
			mNotifyBuilder.setSmallIcon(R.drawable.notification_small);
			
			Resources res = getResources();
			Bitmap bitmap;
			bitmap = BitmapFactory.decodeResource(res, sourceLargeIcon);
			// Before API 21 the icon is scaled to a square of the smaller system large-icon
			// dimension: for dimensions 64x48 px, it becomes 48x48.
			if (Build.VERSION.SDK_INT < 21) {
				int x = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
				int y = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
				if (x < y) {
					y = x;
				}
				bitmap = Bitmap.createScaledBitmap(bitmap, y, y, false); 
			}
			
			mNotifyBuilder.setLargeIcon(bitmap);
			mNotifyBuilder.setColor(Color.parseColor("#ff0000"));
			
			
			
			boolean customNextArticleSound = Common.defaultSharedPreferences.getBoolean("milo_custom_next_article_sound", false);
			
			boolean customSoundEnabled = Common.defaultSharedPreferences.getBoolean(source + "_custom_sound", true);

			// The custom sound plays once. The flag is cleared and the local nulled, so later
			// posts in this batch use the next branches.
			if (miloCustomSound != null && customNextArticleSound) {
				
				mNotifyBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
				Uri uri = Uri.fromFile(new File(getFilesDir(), "sounds/" + miloCustomSound.getInt("id") + "." + miloCustomSound.getString("extension")));
				mNotifyBuilder.setSound(uri);
				
				synchronized (Common.customPreferencesLock) {
					Common.prefEditor.putBoolean("nextArticleSound_Available", false);
					Common.prefEditor.commit();
					miloCustomSound = null;
				}
			}
			else if (miloDefaultSounds != null && miloDefaultSounds.size() > 0) {
				mNotifyBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
				
				// choose random from available sounds
				int r = new Random().nextInt(miloDefaultSounds.size());
				JSONObject rs = miloDefaultSounds.get(r);
				Uri uri = Uri.fromFile(new File(getFilesDir(), "sounds/" + rs.getInt("id") + "." + rs.getString("extension")));
				mNotifyBuilder.setSound(uri);
			}
			else if (!source.equals("milo") && authorSounds.size() > 0 && customSoundEnabled) {
				mNotifyBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
				
				// choose random from available sounds
				int r = new Random().nextInt(authorSounds.size());
				Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + String.valueOf(authorSounds.get(r)));
				mNotifyBuilder.setSound(uri);
			}
			else {
				mNotifyBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			}
			
			mNotifyBuilder.setAutoCancel(true);
			
			
			NotificationCompat.BigTextStyle style;
			style = new NotificationCompat.BigTextStyle();
			Spannable spanTitle = new SpannableString(title + "\n" + excerpt);
			
			// Only the title part, from 0 to title.length(), gets the colour; the excerpt after
			// the newline keeps the default colour.
			spanTitle.setSpan(new ForegroundColorSpan(Build.VERSION.SDK_INT < 21 ? Color.WHITE : Color.BLACK ), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			style.bigText(spanTitle);
			
			
			mNotifyBuilder.setStyle(style);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			PendingIntent pending;
			pending = PendingIntent.getActivity(Common.applicationContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			mNotifyBuilder.setContentIntent(pending);
			
			Notification notification;
			notification = mNotifyBuilder.build();

			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = Color.parseColor("#ffff00");
			notification.ledOnMS = 1;
			notification.ledOffMS = 0;

			NotificationManager manager;
			manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.notify(id, notification);
			
			// Spaces successive notifications 8 s apart on the worker thread; IntentService
			// handles intents one at a time, so queued alarm intents wait too.
			try {
				Thread.sleep(8000);
			} catch (InterruptedException e) {}
			
		}
	}
  
}
