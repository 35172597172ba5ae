/*
 * Keeps process-wide static state (activity, application context, main-thread handler, project ID)
 * that Setup fills and every other helper reads. Before Setup, most helpers log or return a
 * fallback value instead of acting. The helpers cover preferences, the version code, the language
 * tag, dialogs and toasts posted to the main looper, and cached string lookup from the Resources
 * chosen by setLocale. They also include an MD5 hex digest and a maintenance dialog built from
 * JSON. setLocale replaces the Resources and clears the string cache, so getString and GetLanguage
 * follow the last locale set.
 */
package net.quadetec.devbase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 기능에 의존성이 없는 기본 함수
 */
public class Common {
    /**
     * Setup fills this field, the activity, the handler and the project ID; m_baseAppName stays
     * empty unless a caller assigns it, and it becomes the dialog title.
     */
    static public Context m_context = null;							//어플리케이션의 최상위 컨텍스
	static public Activity m_activity = null;					//최상위 액티비티
	static public String m_baseAppName = "";						//어플리케이션 이름 (다이얼로그 제목)
	static public String m_projectID = "";						//프로젝트ID
	/**
	 * Bound to the main looper so dialogs and toasts can be requested from network callback
	 * threads and still run on the UI thread.
	 */
	public static Handler m_handler;

	private static String m_language="auto";
	private static String m_country="";
	/**
	 * Null means not yet resolved; getString fills it lazily with the app's own Resources, and
	 * setLocale swaps in locale-specific ones.
	 */
	private static Resources m_resource = null;

	public static AlertDialog m_maintenance_dialog = null;
	/**
	 * Holds only the most recent ShowMessageBox dialog; each call overwrites it.
	 */
	public static android.app.AlertDialog m_normal_dialog = null;

	public static String TAG = "DevbaseLib:Common";

	public enum MESSAGEBOX_TYPE{
		OK,
		OK_CANCEL
	}

	public interface MessageBoxListener{
		void onOK();
		void onCancel();
	}

	/**
	 * Must run before the other helpers; the handler is built from the application context's main
	 * looper.
	 */
	public static void Setup(Activity activity, String projectId){
        m_activity = activity;
        m_context = activity.getApplicationContext();
        m_handler = new Handler(m_context.getMainLooper());
		m_projectID = projectId;
    }

	/**
	 * Writes to a private file named from the project ID, e.g. project "abc" gives "abc_SETTING";
	 * apply() commits to disk asynchronously. Before Setup the value is dropped with a log.
	 */
	public static void SavePreferenceData(String key, String value)
	{
		if(m_activity == null) {
			Log.e("DEVBASE:COMMON","Devbase is not init");
			return;
		}else {
			SharedPreferences.Editor editor = m_activity.getSharedPreferences(m_projectID+"_SETTING", Activity.MODE_PRIVATE).edit();
			editor.putString(key, value);
			editor.apply();
		}
	}

	/**
	 * 저장된 데이터를 얻어 옴
	 */
	public static  String GetPreferences(String key, String default_data)
	{
		// Before Setup this returns "" rather than default_data.
		if(m_activity == null) {
			Log.e("DEVBASE:COMMON","Devbase is not init");
			return "";
		}else {
			SharedPreferences pref = m_activity.getSharedPreferences(m_projectID+"_SETTING", Activity.MODE_PRIVATE);
			return pref.getString(key, default_data);
		}
	}


	/**
	 * 모든 액티비티를 종료한 뒤 프로세스를 종료
	 */
	static public void QuitApplication()
	{
		// finishAffinity closes this task's activities, then System.exit ends the process, so
		// nothing after this call runs.
		ActivityCompat.finishAffinity(m_activity);
		System.exit(0);
	}

	/**
	 * 현재 패키지의 Version Code를 얻어옴
	 * @return 패키지의 Versiond Code
	 */
	static public long GetVersionCode()
	{
		if(m_context == null){
			return 0;
		}else{
			PackageManager packageManager = Common.m_context.getPackageManager();
			try{
				PackageInfo packageInfo = packageManager.getPackageInfo(m_context.getPackageName(), 0);
					// getLongVersionCode exists from API 28 and includes versionCodeMajor in its
					// upper bits; older devices only have the int versionCode.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
					return packageInfo.getLongVersionCode();
				}
				else{
					return packageInfo.versionCode;
				}
			}catch(PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			// Reached when the package lookup fails, giving the same 0 as the uninitialized case.
			return 0;
		}

	}

	/**
	 * 유저의 현재 언어코드를 얻어 옴
	 * @return 현재 코드
	 */
	static  public String GetLanguage()
	{
		if(Common.m_activity==null) return "";
		Configuration configuration = Common.m_activity .getResources().getConfiguration();
		// A locale chosen through setLocale wins over the activity's; e.g. after
		// setLocale("ko","KR") this returns "ko-KR".
		Locale locale = (Common.m_resource!=null?m_resource.getConfiguration():configuration).getLocales().get(0);
		Log.d(TAG, "Lang:"+locale.toLanguageTag());
		return locale.toLanguageTag();
	}

	/**
	 * 메세지 박스 표시
	 * @param message 메세지 내용
	 */
	static public void ShowMessageBox(final String message)
	{
		Common.ShowMessageBox(message, null, MESSAGEBOX_TYPE.OK);
	}

	static public void ShowMessageBox(final String message, final MessageBoxListener listener, final MESSAGEBOX_TYPE messagebox_type)
	{
		// Without an activity no dialog can be built, so the message is only logged.
		if(m_activity==null)
		{
			Log.d("COMMON", message);
		}
		else {
			// Posted with zero delay so any thread may call this; the builder runs on the main
			// thread.
			m_handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					String title = Common.m_baseAppName;
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Common.m_activity, android.R.style.Theme_DeviceDefault_Light_Dialog);

					// OK sits on the neutral button and calls onOK when a listener is given.
					builder.setMessage(message).setTitle(title)
							.setNeutralButton(getString(R.string.ids_dialog_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(listener!=null){
										listener.onOK();
									}
								}
							});

					// Cancel is placed on the positive button, so onCancel fires from the positive
					// slot.
					if(messagebox_type==MESSAGEBOX_TYPE.OK_CANCEL){
						builder.setPositiveButton(getString(R.string.ids_dialog_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(listener!=null){
									listener.onCancel();
								}
							}
						});
					}

					Common.m_normal_dialog = builder.create();
					Common.m_normal_dialog.show();


				}
			}, 0);
		}

	}


	/**
	 * 토스트 표시
	 * @param resource_id 메세지 문자열 리소스 ID
	 */
	public static void ShowToast(final int resource_id)
	{
		Log.e("DEVBASE::COMM", "TEST1");
		// Goes through getString, so an unresolvable ID still shows its placeholder text.
		ShowToast(getString(resource_id));
	}

	public static void ShowToast(final String message)
	{
		// The message is trimmed, e.g. "  hi " becomes "hi"; a null, blank or whitespace-only
		// message is skipped, as is any call before Setup.
		final Context context = Common.m_context == null ? null : Common.m_context.getApplicationContext();
		final Handler handler = Common.m_handler;
		final String safeMessage = message == null ? "" : message.trim();

		if (context == null || handler == null || safeMessage.isEmpty()) {
			Log.e("DEVBASE::COMM", "Toast skipped: " + safeMessage);
			return;
		}

		// Shown on the main looper; a RuntimeException from Toast is only logged.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, "TOAST:" + safeMessage);
					Toast.makeText(context, safeMessage, Toast.LENGTH_LONG).show();
				} catch (RuntimeException e) {
					Log.e(TAG, "Failed to show toast", e);
				}
			}
		});
	}

	public static Context getContext() {
		return m_context;
	}


	/**
	 * Caches strings by resource ID; setLocale clears it, so entries always come from the current
	 * m_resource.
	 */
	@SuppressLint("UseSparseArrays")
	private  static final Map<Integer, String> idToStringMap = new HashMap<>();
	public static String getString(final int id)
	{
		if(m_resource==null) {
			if(Common.m_activity!=null){
				m_resource = Common.m_activity.getApplicationContext().getResources();
			}

			if(m_resource==null){
				// Before Setup the ID comes back as text, e.g. 42 gives "#message42".
				return "#message"+String.valueOf(id);
			}
		}
		if (idToStringMap.containsKey(id)) {           // 캐시에 있는지 확인
			return idToStringMap.get(id);              // 있다면 바로 반환
		}

		try {
			String retstring = m_resource.getString(id); // 없다면 조회 후 캐시에 저장
			Log.d(TAG, "Text:"+m_resource);
			idToStringMap.put(id, retstring);
			return retstring;
		} catch (Resources.NotFoundException e) {
			// 리소스를 찾을 수 없을 때 예외 처리
			Log.e(TAG, "String resource not found for ID:: " + id);
			// A missing ID yields readable text instead of an exception; it is not cached, so
			// later calls look it up again.
			return "String resource not found for ID: " + id;
		}
	}


	/**
	 * Returns the lowercase 32-character hex MD5 of the default-charset bytes of s, or "" if MD5
	 * is unavailable; a null s throws NullPointerException.
	 */
	public static String md5(String s)
	{
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// The 0xFF mask stops sign extension: byte -1 gives "ff", not "ffffffff". Byte
				// 0x0A gives "a", which is padded to "0a" below.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				if (h.length() == 1)
					hexString.append("0");
				hexString.append(h);
			}
			return hexString.toString();

		}
		catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * "auto" in any case restores the app's default Resources; any other value builds a
	 * configuration context for new Locale(language, country). language must be non-null, and
	 * nothing happens before Setup.
	 */
	public static void setLocale(String language, String country){
		if(Common.m_activity==null) return;
		if(language.equalsIgnoreCase("auto")){
			m_resource = Common.m_activity.getApplicationContext().getResources();
		}else {
			Locale locale = new Locale(language,country);
			// Works on a copy so the application's own Configuration is left unchanged.
			Configuration configuration = new Configuration(Common.m_activity.getApplicationContext().getResources().getConfiguration());
			configuration.setLocale(locale);
			Context new_context = Common.m_activity.getApplicationContext().createConfigurationContext(configuration);
			if(new_context!=null){
				m_resource = new_context.getResources();
			}
		}
		m_language = language;
		m_country = country;
		Log.d(TAG, "Resource:"+m_resource);
		// Cleared so strings cached under the old locale are not served.
		idToStringMap.clear();
	}

	/**
	 * Parses the JSON into Sign.MaintenanceData on the UI thread and shows a non-cancelable dialog
	 * with up to three buttons. Each button's type decides what a click does.
	 */
	public static void showMaintenanceMessage(String maintenanceJson){
		DevBase.getInstance().runOnUiThread(new Runnable() {
			final String TAG = "DEVBASE::COMM";
			@Override
			public void run() {
				Gson gson = new GsonBuilder().create();
				Sign.MaintenanceData maintenanceData;
				try{
					maintenanceData = gson.fromJson(maintenanceJson, Sign.MaintenanceData.class);
					// Gson returns null for empty input, so empty and malformed JSON both fall
					// back to the generic message.
					if(maintenanceData == null) throw new JsonSyntaxException("empty maintenance data");
					Log.d(TAG, maintenanceData.message);
				}catch(JsonSyntaxException e){
					//점검군데...
					Common.ShowMessageBox("The server is temporarily under maintenance.");
					return;
				}

				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Common.m_activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
				builder.setTitle(maintenanceData.title);
				builder.setMessage(maintenanceData.message);

				DialogInterface.OnClickListener answer_listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// BUTTON_POSITIVE(-1), BUTTON_NEGATIVE(-2), BUTTON_NEUTRAL(-3) -> 0, 1, 2
						int index = which*-1-1;
						// Clamping keeps any other which value inside 0..2.
						if(index<0) index = 0;
						if(index>2) index = 2;
						Log.d(TAG, index+"BUTTON");

						final Sign.ButtonData button = maintenanceData.buttons[index];
						try{
							// "update" opens the OneStore or Google link depending on the store
							// type, "url" opens value, "exit" quits; the first two also quit
							// afterwards. Any other type does nothing beyond closing the dialog.
							switch(button.type)
							{
								case "update":{
									if( DevBase.getInstance().getStoreType()==Billing.StoreType.ONE ){
										Common.m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(button.one)));
									}else {
										Common.m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(button.google)));
									}
									Common.QuitApplication();
								}break;
								case "exit":{
									Common.QuitApplication();
								}break;
								case "url":{
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(button.value));
									Common.m_activity.startActivity(intent);
									Common.QuitApplication();
								}break;
							}
						}catch(ActivityNotFoundException e){
							// If no activity can open the link, this returns before
							// QuitApplication, so the app keeps running.
							return;
						}
					}
				};

				int i = 0;
				// Buttons 0, 1 and 2 go to the positive, negative and neutral slots, matching the
				// index mapping in the listener; any further buttons get no slot.
				for(Sign.ButtonData button : maintenanceData.buttons){
					switch(i){
						case 0:{
							builder.setPositiveButton(button.msg, answer_listener);
						}break;
						case 1:{
							builder.setNegativeButton(button.msg, answer_listener);
						}break;
						case 2:{
							builder.setNeutralButton(button.msg, answer_listener);
						}break;
					}
					i++;
				}



				android.app.AlertDialog dlg = builder.create();
				// Touching outside does not dismiss the dialog, so the user has to pick a button.
				dlg.setCanceledOnTouchOutside(false);
				dlg.show();
			}
		});
	}
}
