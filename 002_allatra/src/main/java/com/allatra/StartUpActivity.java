/*
 * A start-up screen that immediately launches the lim app for a result and then reacts to what
 * comes back. Finishing the lim home ends this activity. A returning intro relaunches the lim app.
 * A wizard result with a stored user id opens the home screen, and any other result finishes. A
 * RenRen login and an optional MVO prompt can run before loading. Two flags make sure the login
 * starts once and the MVO step runs once. Each MVO choice ends in onLoad.
 */
package com.allatra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.allatra.helper.Mvo;
import com.allatra.service.Settings;
import com.renren.service.sso.android.client.RenRen;

public class StartUpActivity extends AllatraActivity implements DialogInterface.OnClickListener 
{

	private final static int START_WIZARD_REQUEST = 1;
	private final static int START_MAIN_REQUEST = 2;
	private final static int START_INTRO_REQUEST = 3;
	private final static int START_LIM_HOME_REQUEST = 4;
	
	/**
	 * Set before login() so that a repeated call takes the continue branch instead of logging in
	 * again.
	 */
	private boolean mRenRenLoginStarted = false;
	/**
	 * Shared by the login callback and the repeat-call branch, so whichever reaches onLoadMVO
	 * first wins and the other is skipped.
	 */
	private boolean mExecutionContinuedAfterRenRen = false;
	
	@Override
    public void onCreate( Bundle savedInstanceState ) 
    {		
		super.onCreate( savedInstanceState );
		Log.i( "Allatra","StartUpActivity.OnCreate()" );
		
		onLoad();
    }
	@Override
	public void onResume()
	{
		super.onResume();
		Log.i("Allatra", "StartUpActivity.OnResume()");
	}
	
	private void onRenRenLogin()
	{
		// When RenRen is disabled, neither flag is touched and loading proceeds straight to the
		// MVO step.
		if( RenRen.isEnabled)
		{
			//Start only when not elsewhere started
			if( !mRenRenLoginStarted )
			{
				mRenRenLoginStarted = true;
				Log.i( "RenRen", "Try logging to RenRen" );
				final RenRen renRen = new RenRen( this, true );
				//Continue with MVO loading once RenRen calls back
				RenRen.ServiceCallback loginCallback = new RenRen.ServiceCallback()
				{
					public void onRREvent( int code )
					{
						Log.i( "RenRen", "Callback from RenRen called" );
						if( mExecutionContinuedAfterRenRen == false )
						{
							mExecutionContinuedAfterRenRen = true;
							Log.i( "RenRen","RenRen logged:"+ renRen.isLogged() );
							onLoadMVO();
						}
					}
				};
				
				renRen.setCallback( loginCallback );
				renRen.login();
			}
			else
			{
				//Start MVO loading
				Log.i( "RenRen", "Continue after RenRen login try" );
				if( mExecutionContinuedAfterRenRen == false )
				{
					mExecutionContinuedAfterRenRen = true;
					onLoadMVO();
				}
			}
		}
		else
		{
			onLoadMVO();
		}
	}

	private void onLoadMVO()
	{
	    Log.i( "RenRen", "StartUpActivity.OnLoadMVO()" );
		if( Mvo.isEnabled )
		{
			AlertDialog.Builder alert = new AlertDialog.Builder( this );
			alert.setTitle( "Enable MVO?" );
			// Both buttons report to this activity's onClick, which tells them apart by the
			// response code.
			alert.setPositiveButton( android.R.string.yes, this );
			alert.setNegativeButton( android.R.string.no, this );
			alert.show();
		}
		else
		{
			onLoad();
		}
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent ) 
	{
		// This branch runs for any result code, so leaving the lim home screen always closes the
		// start-up activity.
		if( requestCode == START_LIM_HOME_REQUEST){
			this.finish();
		}
		else if( requestCode == START_INTRO_REQUEST )
		{
			onLoad();
		}
		else
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String userID = prefs.getString(getString(R.string.userid_key), "");
			// Example: the wizard returns with user id "abc", so home starts under request code 2.
			// When home later returns, code 2 fails the wizard check and the activity finishes.
			if( !"".equals(userID) && requestCode == START_WIZARD_REQUEST) 
			{
				// User is signed in, start the home screen
				Intent homeIntent = Settings.getHomeScreenIntent(this);
				startActivityForResult( homeIntent, START_MAIN_REQUEST );
				
			} 
			else 
			{
				this.finish();
			}
		}
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	
	private ProgressDialog mProgressDlg;
	
	@Override
	public void onClick( DialogInterface dialog, int response ) 
	{
		if( response == DialogInterface.BUTTON_POSITIVE )
		{
			// The indeterminate progress dialog is kept in a field so that the task's
			// onPostExecute can dismiss it.
			mProgressDlg = ProgressDialog.show( this, getString(R.string.title_progress), getString(R.string.dialog_loading), true );
			new LoadMVO().execute();
		}
		else 
		{
			// If the user says no then load the app without MVO
			onLoad();
		}
	}
	
	private class LoadMVO extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground( Void... input ) 
		{
			// No MVO connection is made; always reports failure
			return false;
		}
		
		@Override
		protected void onPostExecute(  Boolean result ) 
		{
			mProgressDlg.dismiss();
			
			// doInBackground always returns false, so in practice the failure toast is shown
			// before loading continues.
			if(result)
			{
				Toast.makeText(StartUpActivity.this, "Connected to MVO hub server", Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(StartUpActivity.this, "Unable connect to MVO hub server", Toast.LENGTH_LONG).show();
			}
			onLoad();
		}
		
	}
	
	private void onLoad()
	{
		Log.i("Allatra", "StartUpActivity.OnLoad()");
		Intent limAppIntent = SettingsActivity.getLimAppIntent(this);
		startActivityForResult( limAppIntent, START_LIM_HOME_REQUEST );
	}
}
