/*
 * The main activity sets itself as the static instance that other classes reach through
 * sharedMainActivity. It then loads the app data and shows OptionsFragment as its content. It also
 * owns one progress dialog, and it fetches and shows the server's notice. The notice has a
 * checkbox that silences it for the rest of the week, stored as lastRemindWeek in AppDataManager.
 */
package app.norreLia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.StringReader;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The main activity: hosts OptionsFragment, the hub from which every screen is pushed, and
 * serves as the app's shared context.
 */
public class norreLia extends ToolbarActivity {

	/**
	 * Cleared in onDestroy, so callers can find it null.
	 */
	private static norreLia sharedMainActivity;

	private ProgressDialog progressDialog;

	/**
	 * The running main activity, or null before one exists.
	 */
	public static norreLia sharedMainActivity() {
		return sharedMainActivity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so code that runs while the activity is being created can
		// already reach it.
		sharedMainActivity = this;
		super.onCreate(savedInstanceState);
		AppDataManager.sharedManager().loadData();
		setContentFragment(null, OptionsFragment.class);
	}

	@Override
	protected void onDestroy() {
		// The field is cleared only if it still points here, since a newer instance may already
		// have replaced it.
		if (sharedMainActivity == this) {
			sharedMainActivity = null;
		}
		super.onDestroy();
	}

	public Context getContext() {
		return this;
	}

	public void showProgressDailog() {
		// Any earlier dialog is dismissed first, so at most one is open and none is left without a
		// reference.
		hideProgressDailog();
		progressDialog = ProgressDialog.show(this, null, getString(R.string.Loading), true);
	}

	public void hideProgressDailog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Asks the server for its notice and shows it, unless its box was ticked this week.
	 */
	public void loadNotice() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return DBUpdateManager.postRequest(norreLia.this, AppDefine.kAPI_URL_GET_NOTICE);
			}

			@Override
			protected void onPostExecute(String result) {
				// Whole weeks since the epoch in UTC. For example, 1,000,000,000,000 ms divided by
				// 604,800,000 ms per week gives week 1653, so the count rolls over each Thursday
				// at 00:00 UTC.
				final int week = (int) (System.currentTimeMillis() / (7L * 24 * 60 * 60 * 1000));
				// The notice is skipped when there is no reply, when it was already silenced this
				// week, or when the activity is finishing and can no longer show a dialog.
				if (result == null || week == AppDataManager.sharedManager().lastRemindWeek || isFinishing()) {
					return;
				}
				String notice;
				try {
					XPath xPath = XPathFactory.newInstance().newXPath();
					Node xmlDoc = (Node) xPath.evaluate("/API", new InputSource(new StringReader(result)), XPathConstants.NODE);
					norreLiaLocalization.NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();
					// English reads Notice_en; the other languages read Notice_tc, and simplified
					// Chinese converts it.
					notice = xPath.evaluate(language == norreLiaLocalization.NavigatorLanguage.ENGLISH ? "//Notice_en" : "//Notice_tc", xmlDoc);
					if (language == norreLiaLocalization.NavigatorLanguage.SIMPLIFIED_CHINESE) {
						notice = TC2SCManager.sharedManager().scStringWithTCString(notice);
					}
				} catch (Exception e) {
					// A reply that fails to parse drops the notice without telling the user.
					e.printStackTrace();
					return;
				}
				// XPath gives "" for a missing element, so a missing or blank notice shows no
				// dialog.
				if (notice.trim().length() == 0) {
					return;
				}
				View view = LayoutInflater.from(norreLia.this).inflate(R.layout.dialog_notice, null);
				((TextView) view.findViewById(R.id.Dialogtmp)).setText(notice);
				final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
				new AlertDialog.Builder(norreLia.this, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
						.setTitle(R.string.RelevantNotice)
						.setView(view)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The week is stored only when the box is ticked and OK is
								// pressed.
								if (checkBox.isChecked()) {
									AppDataManager.sharedManager().lastRemindWeek = week;
									AppDataManager.sharedManager().saveData();
								}
							}
						})
						.show();
			}
		}.execute();
	}
}
