/*
 * Adds a database version check to the main norreLia activity. On creation it loads local data
 * through DBUpdateManager. On the first onStart of the process, if Wi-Fi or mobile data is active,
 * it registers itself as the manager's delegate and asks for an update check. When a successful
 * check finds a newer version, the user is offered an update. Accepting runs UpdateDBTask, which
 * shows a progress dialog, starts the download and refreshes the dialog until the user closes it.
 * The manager reports back through delegate callbacks, and each receiver clears its delegate
 * reference when it is finished.
 */
package app.norreLia;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

/*
 * <p>This class is used to check if database needs to be updated</p>
 */

public class norreLiaWithDBVersionCheck extends norreLia implements DBUpdateManager.DBUpdateManagerDelegate {
	/**
	 * Static, so it survives activity recreation: only the first onStart of the process may check
	 * for updates.
	 */
	private static final AtomicBoolean appStartup = new AtomicBoolean(true);

	/**
	 * <p>This method is used to load data from database</p>
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DBUpdateManager.sharedManager().loadData();
	}


	/**
	 * <p>This method is used to check whether database can be updated</p>
	 */

	@Override
	protected void onStart() {
		super.onStart();
		// Check for update, if network is available.
		try {
			if (appStartup.get() && this.isNetworkConnected()) {
				// Set before the check starts so that the finish callbacks reach this activity.
				DBUpdateManager.sharedManager().delegate = this;
				DBUpdateManager.sharedManager().checkForUpdate(this.getContext());
			}
		} finally {
			// Cleared in finally, so even when there is no network or the check throws, later
			// onStart calls never check again while the process lives.
			appStartup.set(false);
		}
	}

	/***
	 * <p>This method is executed when cannot check update for db</p>
	 */
	@Override
	public void onCheckDBUpdateFinishFailed(Error error) {
		// Cleared so the manager keeps no reference to this activity once the check has reported.
		DBUpdateManager.sharedManager().delegate = null;

        // No network or failed to check DB update.
	}

	/**
	 * <p>This method is executed when the db update check succeeds</p>
	 */
    @Override
	public void onCheckDBUpdateFinishSucceed() {
		DBUpdateManager.sharedManager().delegate = null;
		// The dialog appears only when the server version is strictly newer, for example current
		// 12 and latest 13; equal versions skip it.
		if (DBUpdateManager.sharedManager().currentVersion < DBUpdateManager.sharedManager().latestVersion) {
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only Yes starts the update, and both buttons close the dialog. The task runs
					// on the thread pool executor, so its polling loop does not hold up AsyncTasks
					// queued on the default serial executor.
					if (which == Dialog.BUTTON_POSITIVE) {

                        //call update method AsyncTask
						new UpdateDBTask(norreLiaWithDBVersionCheck.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					dialog.dismiss();
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
			builder.setTitle(R.string.CheckDBUpdateSucceedTitle).
					setMessage(R.string.CheckDBUpdateSucceedAvailableMessage).
					setPositiveButton(R.string.Yes, onClickListener).
					setNegativeButton(R.string.No, onClickListener).
					create().
					show();
		}
		// These run whether or not an update was offered, without waiting for the user's answer.
		this.userInteractionEnabled = true;
		SearchManager.sharedManager().resetCriteri();
		this.loadNotice();
	}

	/**
	 * <p>This method is used to check whether network connection is established</p>
	 */
	public boolean isNetworkConnected() {
		// Only an active Wi-Fi or mobile connection counts as online; any other active type, or no
		// active network, gives false.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
					return true;
				} else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Drives the update dialog. The manager performs the download and reports its state through
	 * the update delegate callbacks, which set step; the background loop only wakes every 100 ms
	 * to trigger onProgressUpdate.
	 */
	public static class UpdateDBTask extends AsyncTask<Void, Integer, Void> implements DBUpdateManager.DBUpdateManagerUpdateDelegate {
		String updateDialogTitle;
		String mainTitleString;
		String mainMsg;
		String cancel;
		String done;
		String completed;
		
		Dialog updateDialog;
		
		String strUpdateDate;
		int updateVersion;
		
		OptionsFragment.Step step;
		
		/**
		 * Written by cancel() on the main thread and read by the background loop, hence volatile;
		 * setting it is the only way the loop ends.
		 */
		volatile boolean finished;
		/**
		 * True once the update has succeeded or failed, after which cancel() no longer cancels the
		 * manager's update.
		 */
		boolean isDone;
		
		/**
		 * Resolves all strings while the Context is at hand; the dialog is built here but not
		 * shown.
		 */
		UpdateDBTask(Context context) {
			// Init dialog.
			this.updateDialogTitle = context.getString(R.string.UpdateDatabase);
			this.mainTitleString = context.getString(R.string.DBUpdateVersionFormat);
			this.mainMsg = context.getString(R.string.DBUpdateStep1DownloadFormat);
			this.cancel = context.getString(R.string.Cancel);
			this.done = context.getString(R.string.Done);
			this.completed = context.getString(R.string.DBUpdateCompleted);
			this.updateDialog = new AlertDialog.Builder(context, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert).
				setTitle(updateDialogTitle).
				setView(R.layout.dialog_download).
				create();
		}
		
		protected void onPreExecute() {
			// Config the dialog.
			this.finished = false;
			// Shown before the lookups below because a dialog's content views are only created
			// when it is shown; earlier findViewById calls would return null.
			this.updateDialog.show();
			final TextView mainTitle = (TextView)this.updateDialog.findViewById(R.id.DialogTitle);
			final TextView mainMessage = (TextView)this.updateDialog.findViewById(R.id.DialogMessage);
			final ProgressBar mainProgressBar = (ProgressBar)this.updateDialog.findViewById(R.id.DialogProgressBar);
			final Button cancelButton = ((Button)this.updateDialog.findViewById(R.id.DialogCancel));

			// Get new database.
			DBUpdateManager.sharedManager().updateDelegate = this;
			DBUpdateManager.sharedManager().downloadLatestUpdate();
			
			this.step = OptionsFragment.Step.DOWNLOAD_DB;
			this.updateVersion = DBUpdateManager.sharedManager().latestVersion;
			this.strUpdateDate = DBUpdateManager.sharedManager().date;
			// Fills the version format once with the update's date and version, after which the
			// field holds the finished title.
			this.mainTitleString = String.format(this.mainTitleString, this.strUpdateDate, this.updateVersion);
			mainTitle.setText(this.mainTitleString);
			mainMessage.setText(String.format(
				this.mainMsg,
				DBUpdateManager.sharedManager().downloadHelper.currentLength,
				DBUpdateManager.sharedManager().downloadHelper.expectedLength
			));

			mainProgressBar.setVisibility(View.VISIBLE);
			mainProgressBar.setMax(100);
			mainProgressBar.setProgress(0);
			mainProgressBar.setIndeterminate(false);
			
			// Back or outside-touch cancellation and the Cancel/Done button all end the task the
			// same way.
			this.updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel();
				}
			});
			
			cancelButton.setText(cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cancel();
				}
			});
		}
		
		protected void cancel() {
			if (!this.isDone) {
				DBUpdateManager.sharedManager().cancelUpdate();
			}
			this.finished = true;
		}
	    
	    protected Void doInBackground(Void... params) {
	    	// Loops until cancel() sets finished, so the dialog stays up after success or failure
	    	// until the user closes it; interruptions are ignored.
	    	do {
	    		try {
	    			Thread.sleep(100);
	    			this.publishProgress();
	    		} catch (InterruptedException e) {
	    		}
	    	} while (!this.finished);
	    	return null;
	    }
	    
	    protected void onProgressUpdate(Integer... values) {
			final TextView mainMessage = (TextView)this.updateDialog.findViewById(R.id.DialogMessage);
			final ProgressBar mainProgressBar = (ProgressBar)this.updateDialog.findViewById(R.id.DialogProgressBar);
	    	// Refreshes only during the download; in UPDATE_DB, FINISHED and ERROR the texts set
	    	// by the callbacks stay as they are.
	    	if (this.step == OptionsFragment.Step.DOWNLOAD_DB) {
				mainMessage.setText(String.format(
					this.mainMsg,
					DBUpdateManager.sharedManager().downloadHelper.currentLength,
					DBUpdateManager.sharedManager().downloadHelper.expectedLength
				));
				// Percentage of bytes downloaded, for example 512 of 2048 gives 25; a zero or
				// unknown expected length shows 0 instead of dividing by zero.
				if (DBUpdateManager.sharedManager().downloadHelper.expectedLength > 0) {
					mainProgressBar.setProgress((int)(DBUpdateManager.sharedManager().downloadHelper.currentLength * 100 / DBUpdateManager.sharedManager().downloadHelper.expectedLength));
				} else {
					mainProgressBar.setProgress(0);
				}
	    	} else if (this.step == OptionsFragment.Step.UPDATE_DB) {
	    	}
	    }
	    
	    protected void onPostExecute(Void result) {
	    	this.updateDialog.dismiss();
	    	// Cleared so the manager stops calling back into a finished task.
	    	DBUpdateManager.sharedManager().updateDelegate = null;
	    }

	    public void onDBUpdateDownloadedBytes(int newBytes) {
	    }

	    public void onDBUpdateFailed(Error error) {
	    	// ERROR stops onProgressUpdate from overwriting the error message shown below.
	    	this.step = OptionsFragment.Step.ERROR;
			final TextView mainMessage = (TextView)this.updateDialog.findViewById(R.id.DialogMessage);
			mainMessage.setText(error.getLocalizedMessage());
			this.isDone = true;
	    }

	    public void onDBUpdateSucceed() {
			final TextView mainMessage = (TextView)this.updateDialog.findViewById(R.id.DialogMessage);
			final ProgressBar mainProgressBar = (ProgressBar)this.updateDialog.findViewById(R.id.DialogProgressBar);
			final Button cancelButton = ((Button)this.updateDialog.findViewById(R.id.DialogCancel));
			this.step = OptionsFragment.Step.FINISHED;
			cancelButton.setText(this.done);
			mainMessage.setText(this.completed);
			this.isDone = true;
	    	mainProgressBar.setProgress(100);
	    	mainProgressBar.setVisibility(View.INVISIBLE);
	    }

	    public void onDBUpdateUpdatingDatabase() {
	    	this.step = OptionsFragment.Step.UPDATE_DB;

			final TextView mainMessage = (TextView)this.updateDialog.findViewById(R.id.DialogMessage);
			final ProgressBar mainProgressBar = (ProgressBar)this.updateDialog.findViewById(R.id.DialogProgressBar);

	    	mainMessage.setText(R.string.DBUpdateStep2);
	    	mainProgressBar.setProgress(0);
	    	// Indeterminate, because this phase reports no byte counts.
	    	mainProgressBar.setIndeterminate(true);
	    }
	}
}
