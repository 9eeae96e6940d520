/*
 * Looks up UI strings by key in JSON tables that are read from app assets, one file per language
 * code. The user language comes from Utils.getUserLanguage. Lookups try that language's table
 * first and fall back to the English table. Both tables are held in static fields, so they load
 * lazily and are shared across calls. The localizeTextView and localizePreference helpers find a
 * view or preference and set its text through getLocalizedText.
 */
package com.allatra.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class Localization {
	private static String loadedLang = "";
	private static JSONObject englishJSON = null;
	private static JSONObject langJSON = null;
	
	public static JSONObject loadLocalizedTexts(Context context, String lang)	{
		// Any code outside this list falls back to en_US; for example "it_IT" loads
		// resources-en_US.json.
		String language = "en_US";
		if(
			lang.equals("zh_CN") || lang.equals("zh_TW")
			|| lang.equals("de_DE") || lang.equals("id_ID")
			|| lang.equals("ms_MY") || lang.equals("th_TH")
			|| lang.equals("vi_VN") || lang.equals("ja_JP")
			|| lang.equals("es_MX") || lang.equals("ru_RU")
			|| lang.equals("fr_FR") || lang.equals("ko_KR")
			|| lang.equals("ar_SA") || lang.equals("pt_BR")) {
			language = lang;
		}
		String filename = String.format("cloudapp/staticResources/allatraTalk/strings/resources-%s.json", language);
		Log.d("Allatra", "Load localization texts from file " + filename);
		JSONObject localizedTexts = null;
		try {
			AssetManager assetManager = context.getResources().getAssets();
			InputStream is = assetManager.open(filename);				
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			StringBuilder jsonSB = new StringBuilder();
			String line;		
			// readLine strips line breaks, so the whole file is joined into a single line before
			// parsing.
			while((line = rd.readLine()) != null){
				jsonSB.append(line);
			 }	
			rd.close();
			
			String jsonStr = jsonSB.toString();
			// Drops any text before the first brace; for example "x = {...}" becomes "{...}". With
			// no brace at all the text is parsed unchanged.
			int pos = jsonStr.indexOf("{");
			if(pos != 0 && pos != -1)
			{
				jsonStr = jsonStr.substring(pos, jsonStr.length());
			}
			
			localizedTexts = new JSONObject(jsonStr);
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
		return localizedTexts;
	}
	
	public static String getLocalizedText(Context context, String text) {
		String localeText = "";
		// The English table is cached after a successful load; a null result is retried on the
		// next call.
		if(Localization.englishJSON == null) {
			Localization.englishJSON = Localization.loadLocalizedTexts(context, "en_US");
		}		
		String userLanguage = Utils.getUserLanguage(context);		
		boolean loadEnglishText = true;
		if(!userLanguage.equals("en_US")) {
			// Only one non-English table is cached. It is reloaded when the user language differs
			// from the cached one or when the previous load returned null.
			if(!loadedLang.equals(userLanguage) || langJSON == null) {		
				Localization.langJSON = Localization.loadLocalizedTexts(context, userLanguage);
				loadedLang = userLanguage;
			}
			if(Localization.langJSON != null) {
				try {
					// A missing key throws JSONException, which leaves loadEnglishText true so the
					// English table is tried next.
					localeText = Localization.langJSON.get(text).toString();
					loadEnglishText = false;
				}
				catch(JSONException e) {
					e.printStackTrace();
				}	
			}	
		}
		if(loadEnglishText == true && Localization.englishJSON != null) {
			try {
				localeText = Localization.englishJSON.get(text).toString();
			}
			catch(JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Returns an empty string when neither table yields the key.
		return localeText;
	}
	
	public static void localizeTextView(Context context, int resId , String key) {
		// The context must be an Activity, otherwise the cast throws ClassCastException.
		Activity activity = (Activity)context;		
		TextView textView = (TextView)activity.findViewById(resId);
		if(textView != null) {
			textView.setText(getLocalizedText(context, key));
		}
	}
	
	public static void localizeTextView(Context context, TextView tv , String key) {		
		if(tv != null) {
			tv.setText(getLocalizedText(context, key));
		}
	}
	
	public static void localizePreference(Context context, String prefId, String key, String summaryKey) {
		// The context must be a PreferenceActivity; an unknown prefId is ignored.
		PreferenceActivity prefActivity = (PreferenceActivity)context;
		Preference pref = prefActivity.findPreference(prefId);
		if(pref != null) {			
			localizePreference(context, pref, key, summaryKey);
		}
	}
	
	public static void localizePreference(Context context, Preference pref, String key, String summaryKey) {
		if(pref != null) {
			pref.setTitle(getLocalizedText(context, key));
			// The summary is blanked to an empty string when summaryKey is null or empty.
			pref.setSummary(summaryKey != null && !TextUtils.isEmpty(summaryKey) ? getLocalizedText(context, summaryKey) : "");
		}
	}
	
	public static void localizePreferenceTitle(Context context, String prefId, String key) {
		PreferenceActivity prefActivity = (PreferenceActivity)context;
		Preference pref = prefActivity.findPreference(prefId);
		if(pref != null) {			
			localizePreferenceTitle(context, pref, key);
		}
	}
	
	public static void localizePreferenceTitle(Context context, Preference pref, String key) {
		if(pref != null) {
			pref.setTitle(getLocalizedText(context, key));
		}
	}
}
