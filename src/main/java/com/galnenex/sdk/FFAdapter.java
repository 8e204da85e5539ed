/*
 * Process-wide singleton that sends messages from Java to a Unity GameObject through
 * UnityPlayer.UnitySendMessage and converts between maps and flat key=value strings joined by a
 * delimiter. onInitialize sets the receiver, delimiter and debug handler, and loads an optional
 * asset file that renames channels. The event methods wrap their payloads in named Unity calls.
 * debugMessage goes to the registered handler, or, when none is set, to Unity as OnDebugMessage.
 */
package com.galnenex.sdk;

import android.app.Activity;
import android.content.res.AssetManager;

import com.unity3d.player.UnityPlayer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class FFAdapter {
	
	/**
	 * Defaults apply until onInitialize replaces them; delimiter is package-visible and FFActivity
	 * also writes it directly.
	 */
	private String receiverName = "Launcher";
	String delimiter = "#@#";
	private String realChannelName = "";
	private IDebugMessager debuger = null;
	/**
	 * Filled from channelmap.txt; maps a requested channel name to the name that is reported.
	 */
	private Map<String, String> channelMap = new HashMap<String, String>();

	private static volatile FFAdapter instance = null;

	private FFAdapter() {
	}

	/**
	 * Double-checked locking; the volatile field makes other threads see a fully constructed
	 * instance.
	 */
	public static FFAdapter getInstance() {
		if (instance == null) {
			synchronized (FFAdapter.class) {
				if (instance == null) {
					instance = new FFAdapter();
				}
			}
		}
		return instance;
	}
	
	/** ************* common function ************** **/
	
	public String onInitialize(Activity activity, String name, String argumentDelimiter, String channelName, IDebugMessager debugerMessager) {
		debuger = debugerMessager;
		delimiter = argumentDelimiter;
		receiverName = name;
		LoadChannelMap(activity);
		realChannelName = GetChannelName(channelName);
		this.debugMessage("[Initializing] delimiter = " + delimiter + " Channel Name = " + realChannelName);
		return realChannelName;
	}

	public void onInitialized(String argContents) {
		this.debugMessage("[Initialized] " + argContents);
		this.sendMessage("OnInitialized", argContents);
	}

	public void onShutdown() {
		this.debugMessage("[Shutdown]");
		this.sendMessage("OnShutdown");
	}

	public void onCommanded(String name, String argContents) {

		// The command name becomes an extra leading pair, e.g. name=logout#@#retCode=0 with the
		// default delimiter.
		String content = "name=" + name + delimiter + argContents;

		this.debugMessage("[Commanded] " + content);

		this.sendMessage("OnCommanded", content);
	}
	
	public void sendMessage(String method) {
		this.sendMessage(method, "");
	}

	public void sendMessage(String method, String param) {
		System.out.println("sendMessage-->" + method + " -->" + param + "-->" + this.receiverName);
		UnityPlayer.UnitySendMessage(this.receiverName, method, param);
	}

	public void debugMessage(String msg) {
		if (this.debuger == null) {
			this.sendMessage("OnDebugMessage", msg);
		} else {
			debuger.debugMessage(msg);
		}
	}
	

	/** ************* common function ************** **/
	
	public String MapToContent(Map<String, String> map) {
		// Pair order follows HashMap iteration and is not fixed; {retCode=0, retMsg=succeed} may
		// become retCode=0#@#retMsg=succeed. Keys or values containing '=' or the delimiter are
		// not escaped.
		String content = "";

		Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();

			String key = entry.getKey();
			String val = entry.getValue();

			if (content.length() != 0) {
				content += delimiter;
			}

			content = content + key + "=" + val;
		}

		return content;
	}
	
	public Map<String, String> ContentToMap(String content) {
		
		Map<String, String> map = new HashMap<String, String>();
		
		// The delimiter is quoted, so characters like # or @ are matched literally rather than as
		// regex syntax.
		String[] contentArray = content.split(Pattern.quote(delimiter));
		
		for (String contentItem : contentArray) {
			
			// An item needs exactly one '=' and a non-empty key. "a=b=c" splits into three parts,
			// and "key=" into one because trailing empties are dropped; both are rejected. Empty
			// input yields one empty item and an empty map. For duplicate keys the first value
			// wins.
			String[] itemArray = contentItem.split("=");
			
			if ((itemArray.length == 2) && (itemArray[0].length() > 0)) {
				
				String key = itemArray[0];
				
				if (map.containsKey(key)) {
					
					this.debugMessage("The argument already exist: " + key);
				}
				else {
					map.put(key, itemArray[1]);
				}
			}
			else {
				this.debugMessage("The argument format error: " + contentItem);
			}
		}
		return map;
	}
	
	private String GetChannelName(String key) {
		
		if (channelMap.containsKey(key)) {
			return channelMap.get(key);
		}
		
		// Names that are not in the map pass through unchanged.
		return key;
	}
	
	private void LoadChannelMap(Activity activity) {

		
		try {
		
			String fileName = "channelmap.txt";
			
			AssetManager assetMgr = activity.getResources().getAssets();
			
			// A missing file is not an error; the map simply stays empty.
			if (Arrays.asList(assetMgr.list("")).contains(fileName)) { 
				
				InputStream fis = assetMgr.open(fileName);
				
				DataInputStream dataIO = new DataInputStream(fis);  
				
				String strLine = null;
				
				while ((strLine = dataIO.readLine()) != null) {
					
					String[] results = strLine.split("=");
					
					// Lines without exactly one '=' are skipped without a message.
					if (results.length == 2) {
						channelMap.put(results[0], results[1]);
					}
				}
				dataIO.close(); 
				fis.close();
			}
			else {
				this.debugMessage("Ignore channel map file: " + fileName);
			}
		}
		catch(Exception ex) {
			
			StringWriter trace = new StringWriter();
			
			ex.printStackTrace(new PrintWriter(trace));
			
			this.debugMessage(trace.toString());
		}
	}
}
