/*
 * Stand-in for the PhoneGap 1.x activity, which no registry serves, written from its callers in this
 * app: it shows the start page in a web view, loads the plugins that res/xml/plugins.xml names, and
 * gives the page one bridge call, PluginManager.exec(service, action, callbackId, jsonArgs), whose
 * answer is the plugin's result as JSON. Later results reach the page as pluginCallback(id, result).
 */
package com.phonegap;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class DroidGap extends Activity {
	protected LinearLayout root;
	public WebView appView;
	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();
	private Plugin activityResultPlugin;

	/** Makes and shows the web view, and loads the plugins. */
	public void init() {
		root = new LinearLayout(this);
		appView = new WebView(this);
		appView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		appView.getSettings().setJavaScriptEnabled(true);
		appView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				appView.setVisibility(View.VISIBLE);
				root.setBackground(null);
			}
		});
		appView.addJavascriptInterface(new PluginManager(), "PluginManager");
		root.addView(appView);
		setContentView(root);
		loadPlugins();
	}

	private void loadPlugins() {
		int id = getResources().getIdentifier("plugins", "xml", getPackageName());
		XmlResourceParser xml = getResources().getXml(id);
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && xml.getName().equals("plugin")) {
					Plugin plugin = (Plugin) Class.forName(xml.getAttributeValue(null, "value"))
							.getDeclaredConstructor().newInstance();
					plugin.ctx = this;
					plugin.webView = appView;
					plugins.put(xml.getAttributeValue(null, "name"), plugin);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("res/xml/plugins.xml", e);
		} finally {
			xml.close();
		}
	}

	/** Keeps a property in the activity's intent, where loadUrl and the plugins read it. */
	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	/** Loads the page; the splashscreen drawable, where one is set, shows until the page has loaded. */
	public void loadUrl(String url) {
		int splash = getIntent().getIntExtra("splashscreen", 0);
		if (splash != 0) {
			root.setBackgroundResource(splash);
			appView.setVisibility(View.INVISIBLE);
		}
		appView.loadUrl(url);
	}

	public void startActivityForResult(Plugin plugin, Intent intent, int requestCode) {
		activityResultPlugin = plugin;
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (activityResultPlugin != null) {
			activityResultPlugin.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/** Hands a later result to the page's callback. */
	public void sendResult(PluginResult result, String callbackId) {
		appView.evaluateJavascript("pluginCallback(" + JSONObject.quote(callbackId) + ", "
				+ result.toJSONString() + ");", null);
	}

	/** The page's bridge to the plugins. */
	public class PluginManager {
		@JavascriptInterface
		public String exec(String service, String action, String callbackId, String jsonArgs) {
			Plugin plugin = plugins.get(service);
			if (plugin == null) {
				return new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION).toJSONString();
			}
			try {
				return plugin.execute(action, new JSONArray(jsonArgs), callbackId).toJSONString();
			} catch (JSONException e) {
				return new PluginResult(PluginResult.Status.JSON_EXCEPTION).toJSONString();
			}
		}
	}
}
