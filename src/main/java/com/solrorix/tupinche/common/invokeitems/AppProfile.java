/*
 * Request item that fetches the app profile for a client and corporation. It parses the reply into
 * a Result holding the version, an admin flag, reminder menu settings and the list of module
 * applications.
 */
package com.solrorix.tupinche.common.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppProfile extends HttpInvokeItem {
	/**
	 * Casts the stored result object to Result, the type that deserializeResult produces.
	 */
	public Result getOutput() {
		return (Result) this.getResultObject();
	}
	public AppProfile(Guid clientId,Guid corporationId)
	{
		// {0} receives clientId and {1} receives corporationId.
		String patten = "AppClients/{0}/Corporations/{1}/AppProfile";
		setRelativeUrl(UrlUtility.format(patten,clientId,corporationId));
	}
	@Override
	protected Object deserializeResult(String body) throws Exception {
		JSONObject jsonObject  = new JSONObject(body);
		Result result = new Result();
		// Every nested object is optional. Without MenuSettings the flags stay false and the
		// reminder strings stay null.
		JSONObject menuSettings = jsonObject.optJSONObject("MenuSettings");
		result.versionName = jsonObject.optString("VersionName");
		result.hasAdministrators = jsonObject.optBoolean("HasAdministrators");
		if(menuSettings != null)
		{
			result.showFeatureRenewal = menuSettings.optBoolean("IsShowFeatureRenewal");
			JSONObject reminderSettings = menuSettings.optJSONObject("Reminder");
			// Without a Reminder object, showReminder stays false and textList stays empty.
			if(reminderSettings != null)
			{
				result.showReminder = reminderSettings.optBoolean("IsShow");
				result.clickAction = reminderSettings.optString("ClickAction");
				result.content = reminderSettings.optString("Content");
				result.webUrl = reminderSettings.optString("WebUrl");
				JSONArray textArray = reminderSettings.optJSONArray("Text");
				if(textArray != null)
				{
					for(int i =0;i<textArray.length();i++)
					{				
						// Appends to the list created along with Result, so textList is never null
						// even when Text is absent.
						result.textList.add(textArray.optString(i));
					}
				}
			}
		}
		// Always set to a list, empty when AppModules is missing, so callers can iterate without a
		// null check.
		result.applications = new ArrayList<ModuleApplicationData>();
		JSONArray appModules = jsonObject.optJSONArray("AppModules");
		// The null check sits in the loop condition, so a missing array just skips the loop.
		for(int i=0;appModules != null && i<appModules.length();i++)
		{		
			JSONObject appModule = appModules.optJSONObject(i);
			ModuleApplicationData moduleApplicationData = deserializeModuleApplicationData(appModule);
			result.applications.add(moduleApplicationData);
		}
		return result;
	}
	
	/**
	 * Maps one AppModules element, which is expected to be a JSON object.
	 */
	public ModuleApplicationData deserializeModuleApplicationData(JSONObject appModule)
	{
		ModuleApplicationData moduleApplicationData = new ModuleApplicationData();
		moduleApplicationData.id = JsonUtility.optGuid(appModule, "Id");			
		moduleApplicationData._name = appModule.optString("Name");
		moduleApplicationData.isTrial = appModule.optBoolean("IsTrial");
		JSONObject features = appModule.optJSONObject("Features");
		if(features != null)
		{
			moduleApplicationData.attachementMaxSize = features.optInt("AttachementMaxSize");
			moduleApplicationData._url = features.optString("Url");
			moduleApplicationData._color = features.optString("Color");
			moduleApplicationData.iconUrl = features.optString("IconUrl");
			moduleApplicationData.showWebPageTitle = features.optBoolean("ShowWebPageTitle");
			moduleApplicationData.allowShare = features.optBoolean("AllowShare");
			moduleApplicationData.allowOpenInSystemBrowser = features.optBoolean("AllowOpenInSystemBrowser");
			moduleApplicationData.allowBackward = features.optBoolean("AllowBackward");
			moduleApplicationData.allowForward = features.optBoolean("AllowForward");
			moduleApplicationData.allowRefresh = features.optBoolean("AllowRefresh");
			
		}
		else{
			// Without Features, every feature field keeps its default and the size falls back to
			// 10240. With Features present but no AttachementMaxSize, optInt gives 0 instead.
			moduleApplicationData.attachementMaxSize = 10240;
		}
		// remainDays is -1 when the key is absent, which keeps that case apart from real values. A
		// present but non-numeric value reads as 0.
		if(appModule.has("RemainDays"))
			moduleApplicationData.remainDays = appModule.optInt("RemainDays");
		else
			moduleApplicationData.remainDays = -1;
		return moduleApplicationData;
	}
	
	
	/**
	 * Inner (non-static) class, so each instance needs an enclosing AppProfile, as
	 * deserializeResult provides.
	 */
	public class Result {
		public String versionName;
		public boolean hasAdministrators;
		
		public boolean showFeatureRenewal;
		public boolean showReminder;
		public String clickAction;
		public String content;
		public String webUrl;
		public List<String> textList = new ArrayList<String>();
		public ArrayList<ModuleApplicationData> applications;
	}

	/**
	 * Also an inner class. For example, _name is read from Name and _url from Features.Url.
	 */
	public class ModuleApplicationData{
		public Guid id;
		public String  _name;
		public boolean isTrial;
		public int attachementMaxSize;
		public String _url;  
		public int remainDays;
		public String _color;
		public String iconUrl;
		public boolean showWebPageTitle;
		public boolean allowShare;
		public boolean allowOpenInSystemBrowser;
		public boolean allowBackward;
		public boolean allowForward;
		public boolean allowRefresh;
	}
}
