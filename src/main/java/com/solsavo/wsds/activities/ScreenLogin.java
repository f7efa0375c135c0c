/*
 * Signs the user in against the portal. Login validates the two fields, shows progress and hands
 * the post to Downloader, which later calls DownloaderResponse on the main thread. That method
 * hides progress, checks the reply, copies its data into the static User fields and saves them,
 * then replaces this screen with the next one. No state is kept between the two calls, so the
 * saved credentials are read back from the fields, not from what was sent.
 */
package com.solsavo.wsds.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.services.AlarmsService;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.structures.User;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launcher and login screen. The fields start from the saved credentials, and with allowAutoLogin
 * those log in at once. A good login opens the "after_login_class" extra, or User.homeClass(),
 * and passes the site extras on.
 */
public class ScreenLogin extends ActivityClass
{
	/**
	 * GoToLogin clears it after a logout, so the user logs in again by hand.
	 */
	public static boolean allowAutoLogin = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		hasCommonTitle = true;
		setContentView(R.layout.screen_login);

		try
		{
			findViewById(R.id.activity_title_menu).setVisibility(View.GONE);
			((EditText)findViewById(R.id.login_username)).setText(User.username);
			((EditText)findViewById(R.id.login_password)).setText(User.password);
			// A tap goes through the same Login as the automatic path below.
			findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					General.visualizeClickEvent(v);
					Login(); } });

			// This runs only after the fields were filled from User above, so Login reads those
			// same saved values; with either value empty the screen just waits for a tap.
			if(allowAutoLogin && !User.username.equals("") && !User.password.equals(""))
				Login();
		}
		catch (Exception e) { ErrorHandler.PrintError(e); }
	}

	/**
	 * When either field is empty it only shows a warning, so no request and no progress indicator
	 * are started.
	 */
	private void Login()
	{
		// The user name is trimmed and the password is not, so spaces at the ends of a password
		// are sent and saved as typed.
		String username = ((EditText)findViewById(R.id.login_username)).getText().toString().trim();
		String password = ((EditText)findViewById(R.id.login_password)).getText().toString();
		if(username.equals("") || password.equals(""))
		{
			Toast.makeText(this, R.string.login_empty_fields, Toast.LENGTH_SHORT).show();
			return;
		}

		General.ShowHideProgress(this, true);
		// A new list comes back on every call, so adding the typed credentials changes nothing
		// shared.
		List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
		nameValuePairs.add(new BasicNameValuePair("username", username));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		// The reply arrives in DownloaderResponse with the tag "login"; that method must stay
		// public because Downloader finds it by reflection.
		new Downloader().GetURLResponse_Async("https://portal.example/login.php", nameValuePairs, this, "login");
	}

	/**
	 * A refused login or a network error leaves the screen as it is, with a message.
	 */
	public void DownloaderResponse(String response, String Tag)
	{
		try
		{
			// Progress is hidden before anything can throw, so a failure caught below still leaves
			// the screen usable.
			General.ShowHideProgress(this, false);
			// This literal is Downloader's failure reply and must stay equal to its private
			// ERROR_TAG.
			if (response.contains("#!DOWNLOADER_ERROR!#")) { General.MessageBox(getString(R.string.network_error), getString(R.string.activate_valid_connection), this); return; }
			JSONObject jsonObject = Downloader.parseJSONResponse(response, this);
			// parseJSONResponse has already shown the reply text to the user.
			if(jsonObject == null) { return; }

			JSONObject data = jsonObject.getJSONObject("data");
			// Only the string "1" counts as success; a missing "data" or "result" throws and ends
			// in the catch below with User unchanged.
			if(!data.getString("result").equals("1")) { General.MessageBox(getString(R.string.login_failed), data.getString("message"), this); return; }

			// Read the same way Login read them: user name trimmed, password as typed.
			User.username = ((EditText)findViewById(R.id.login_username)).getText().toString().trim();
			User.password = ((EditText)findViewById(R.id.login_password)).getText().toString();
			User.sessionId = General.NullToEmpty(data.getString("sessionid"));
			User.firstName = General.NullToEmpty(data.getString("firstname"));
			User.lastName = General.NullToEmpty(data.getString("lastname"));
			User.companyId = General.NullToEmpty(data.getJSONObject("company").getString("id"));
			User.companyName = General.NullToEmpty(data.getJSONObject("company").getString("dtitlos"));
			User.unit = General.NullToEmpty(data.getString("unit"));
			// A non-numeric type throws here; the User fields set above stay changed in memory but
			// are not saved, and the screen stays open.
			User.type = Integer.parseInt(data.getString("type"));
			User.status = General.NullToEmpty(data.getString("status"));

			// Stored as "#Opt#Opt#", the form CommonMenu.isInMenuOptions looks for.
			JSONArray options = data.getJSONArray("menuoptions");
			// Worked example: options ["A","B"] give "#A#B#", and an empty array gives "#".
			User.menuoptions = "#";
			for(int i=0; i<options.length(); i++)
				User.menuoptions += options.getString(i) + "#";

			JSONArray sites = data.getJSONArray("allowedsites");
			// Cleared first, so a second login does not add to the sites of the first.
			User.allowedSites.clear();
			for(int i=0; i<sites.length(); i++)
				User.allowedSites.add(sites.getString(i));

			// Saving happens only after every field is set, so a failure above never stores part
			// of a reply.
			User.SaveUserData(this);
			ActivityTitle.UpdateCompanyTitleAndImage(User.companyName, User.companyId, this);
			startService(new Intent(this, AlarmsService.class));

			// With no "after_login_class" extra, or when no class is found for it, the user's home
			// screen is used.
			Class target = General.getActivityClassByName(getIntent().getStringExtra("after_login_class"));
			if(target == null) { target = User.homeClass(); }

			Intent newScreen = new Intent(this, target);
			// This flag comes from the reply's "head", not its "data". Any value other than "1"
			// opens the agreement screen first, which learns the real target through the static
			// AfterAcceptClass.
			if(!jsonObject.getJSONObject("head").getString("agreementresponse").equals("1"))
			{
				ScreenEULA.AfterAcceptClass = target;
				newScreen = new Intent(this, ScreenEULA.class);
			}
			// The site arrays go on whichever intent was chosen, so with the agreement screen they
			// reach that screen, not the target.
			for(String extra : new String[]{"siteIds", "siteIps", "siteNames", "siteSites"})
			{
				if(getIntent().getStringArrayExtra(extra) != null)
					newScreen.putExtra(extra, getIntent().getStringArrayExtra(extra));
			}
			General.StartActivityWithTransition(this, newScreen);
			// Finishing removes the login screen, so Back from the next screen does not return
			// here.
			finish();
		}
		catch (Exception e) { ErrorHandler.PrintError(e); }
	}
}
