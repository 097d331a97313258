/*
 * Shows per-app usage read from the AppUsedHistory table in a list, with a per-app history view,
 * an optional bar graph and dialogs that delete, edit or stop tracking entries. onResume starts
 * UsageLoadTask, which reads the table off the main thread, keeps one row per installed package
 * and hands its parallel lists to the fragment in onPostExecute, where DashboardUsageAdapter and,
 * in bar-graph mode, a child BarGraphFragment display them. Tapping an app runs showAppDetails,
 * which calls loadHistory to fill the history lists and totalSeconds before drawing them. Every
 * dialog action writes to the database and then starts a new UsageLoadTask, and history actions
 * also redraw the detail view from selectedPosition, which onItemClick sets. The minutes column is
 * read and written as a count of seconds throughout.
 */
package com.vallerio.instant;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.usage.adapters.DashboardUsageAdapter;
import app.usage.adapters.UsageHistoryAdapter;
import app.database.TrackerDatabase;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * onClick is registered only on addButton and closes the detail view; onItemClick serves the main
 * app list.
 */
public class AppUsageFragment extends Fragment implements OnClickListener, AdapterView.OnItemClickListener {
	
	public ListView appListView, historyListView;
	public LinearLayout appDetailLayout , barGraphLayout;
	
	private Context context;
	private ImageView appLogoView;
	private TextView appTitleView;
	private TextView usageTimeView;
	private TextView usageAccessLink;
	private FloatingActionButton addButton;
	private int selectedPosition; // position store when clicked on app listview
	private SharedPrefs prefs = new SharedPrefs();
	
	/**
	 * installedApps, appSeconds, appDates, appPercents and appRowIds are parallel lists indexed by
	 * main-list position; they stay null until the first UsageLoadTask finishes.
	 */
	private List<ApplicationInfo> installedApps = null;
	/**
	 * historySeconds, historyDates and historyRowIds are parallel lists indexed by history-list
	 * position and are rebuilt by each loadHistory call.
	 */
	private List<String> appSeconds=null, historySeconds=null; 
	private List<String> appDates=null, historyDates=null, appPercents=null; 
	private List<String> appRowIds=null, historyRowIds=null; 
    /**
     * Sum of the stored seconds over every history row of the app shown in detail; loadHistory
     * resets it before summing.
     */
    private int totalSeconds = 0 ;
    
    // add for bar graph
    private int barMax = 10;
	
	// in this function we are adding currrent foreground app because by
    // this we have current app information like name,title,icon,usages day
    // hour min
    private void addForegroundApp() {
	    // The date is formatted with MyInstant.dateFormat, the same format the edit dialog uses
	    // when it compares a history date with today.
	    long entryTimestamp = System.currentTimeMillis();
	    String date = MyInstant.dateFormat.format(entryTimestamp);
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    String foregroundPName = null;
	    
	    // Above API 20 the first entry of the running process list is taken as the foreground app;
	    // otherwise the package of the top activity of the newest task is used.
	    if (android.os.Build.VERSION.SDK_INT > 20) {
	      List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
	      foregroundPName = procInfos.get(0).processName;
	    } else {
	      foregroundPName = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
	    }
	    // When the name contains a slash, only the characters after the first one and before the
	    // slash are kept.
	    int index = foregroundPName.indexOf("/");
	    if (-1 != index) {
	      foregroundPName = foregroundPName.substring(1, index);
	    }
	    // The app is added only when it has no row in AppNotTrackList and has a launch intent. No
	    // row id is appended, so the other lists grow by one entry while appRowIds does not.
	    if (!isInNotTrackList(foregroundPName)) {
	      PackageManager pm = context.getPackageManager();
	      try {
	        // An unknown package throws NameNotFoundException, which the catch below logs, so
	        // nothing is appended.
	        ApplicationInfo ai = pm.getApplicationInfo(foregroundPName, 0);
	        Intent intent = pm.getLaunchIntentForPackage(ai.packageName);
	        if (intent != null) {
	          installedApps.add(ai);
	          // Zero seconds and zero percent let the adapter list the app with no recorded usage.
	          appSeconds.add("0");
	          appDates.add(date);
	          appPercents.add("0");
	        }
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	    }
	  }
	
    // Show edit controller of history app usage
    private void showEditUsageDialog(final int posi) {
    	// Stored seconds become whole minutes by integer division, so 150 seconds gives "2"; posi
    	// must index the history lists filled by loadHistory.
    	final String minutes = String.valueOf(Integer.parseInt(historySeconds.get(posi)) / 60);
    	final String rowId = historyRowIds.get(posi);
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);			
		dialog.setContentView(R.layout.custom_edit_dialog);
		dialog.show();	
		
		final EditText text = (EditText) dialog.findViewById(R.id.dailo_edi_txt_minutes);
		final TextView minutesLabel = (TextView) dialog.findViewById(R.id.dailo_txt_minutes);
		final Button btnSave = (Button) dialog.findViewById(R.id.btn_save);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
		
		// The length filter caps input at four characters, so the under-five check in
		// onTextChanged holds for anything the field accepts.
		text.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(4) });
		text.addTextChangedListener(new TextWatcher() {
			
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length()<5){ // 4 digits in minutes of 24 hours
					if(s.length()>0 ){
					   minutesLabel.setText("");
					   // Redraws the preview label through SleepTracker.formatMinuteString on each
					   // change.
					   minutesLabel.setText(SleepTracker.formatMinuteString( s.toString() ));
					}else{
						minutesLabel.setText( "0m" );
					}
				}
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override public void afterTextChanged(Editable s) {			
			}
		});
		
		// Setting the text fires the watcher, so the label shows the current value as soon as the
		// dialog opens; the cursor is placed at the end.
		text.setText(minutes);
		text.setSelection(minutes.length());
		
		btnSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				int integer_minutes = 0;
				// Empty input stays 0, but the length check below still rejects it, so only
				// non-empty values from 0 to 1440 minutes are saved.
				if(text.getText().length()>0){
					integer_minutes = Integer.parseInt(text.getText().toString());
				}
				if(integer_minutes<1441 && text.getText().length()>0){ // 24 hours converted in minutes

					int storeSeconds = integer_minutes * 60; // storing minutes in seconds
			    	String time = String.valueOf(storeSeconds);
			    	long timestamp = System.currentTimeMillis();
		        	String todayString = MyInstant.dateFormat.format(timestamp);
                     // comparing today date with history date
			    	if(historyDates.get(posi).equalsIgnoreCase(todayString)){ 
			    		// Only an entry dated today changes the running total, and only by the
			    		// difference; changing 600 stored seconds to 30 minutes adds 1800 - 600 =
			    		// 1200 to PREF_TOTAL_ALL_MINUTES, which here holds seconds.
			    		int secondsEdit = storeSeconds - Integer.parseInt( historySeconds.get(posi) );
			    		int allMinutes = (int) prefs.getLong2(context, "PREF_TOTAL_ALL_MINUTES", 0); 
		 	    		// add edit seconds to total seconds
			    		allMinutes+=secondsEdit;
		 	    		prefs.putLong(context, "PREF_TOTAL_ALL_MINUTES", allMinutes);
		 	    		
		 	    		// The total is turned back into minutes for PREF_TOTAL_MINUTES; a result
		 	    		// below 0 or above 1439 is stored as 0, so 90000 seconds gives 1500
		 	    		// minutes and then 0.
		 	    		int conv_minutes = allMinutes / 60;
		 	    		if(conv_minutes<0 || conv_minutes>1439){ // 1440 that is 24 hours
		 	    			conv_minutes = 0;
		 	    		}
		 	    		// storing only today minutes
		 	    		prefs.putLong(context, "PREF_TOTAL_MINUTES", conv_minutes);			    		
			    	}
			    	
			    	// The daily limit is kept as a minutes string, "240" when unset.
			    	String limitMinutes = prefs.getString2(context, "SPINNER_DAILY_LIMITE_SELECION_VALUE", "240"); 
			    	long iLimitMinutes = Long.parseLong(limitMinutes);
	                int percent=100; // default 100 when the limit is exceeded
	                if(integer_minutes<=iLimitMinutes){ // integer_minutes in minutes 
	                	// Percent of the daily limit, rounded down: 60 minutes against 240 gives
	                	// 25, and anything above the limit keeps 100.
	                	percent = (int) (integer_minutes*100/iLimitMinutes);
	                }	                
	                // update database
	                
	                try {
	                	// Only the row with this _id is updated, with the new seconds as a string
	                	// and the recomputed percent.
	                	TrackerDatabase dbHelper = new TrackerDatabase(context, "MyDB", null, 1);
            	    	SQLiteDatabase db = dbHelper.getWritableDatabase();
            	    	ContentValues data = new ContentValues();
            	    	data.put("minutes", time);
            	    	data.put("percent", percent);
            	    	db.update("AppUsedHistory", data, "_id=?", new String[]{rowId});
            	    	db.close();
            	    	dbHelper.close();
	                }catch(Exception e){
	                	e.printStackTrace();
	                }
	                // close dialog
	                dialog.dismiss();
	                
    			    //load data
    			    showAppDetails(selectedPosition);
    			    // showAppDetails rereads this app's history from the database before the main
    			    // list reload starts.
    			    new UsageLoadTask().execute(); 	
	                
				}else{
					Toast.makeText(context, getString(R.string.invalid_edit_value), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		btnCancel.setOnClickListener(new OnClickListener(){ 
  			@Override public void onClick(View v) {
  			// close dialog
  			 dialog.dismiss();  }
  		});
	}
    
  // end of showEditUsageDialog method
    
    // Delete all rows of matching application name (history)
    private void deleteAppHistory(String appName){
    	// Removes every history row of the package; the load task calls it for packages the
    	// PackageManager no longer knows.
    	try{
    		TrackerDatabase dbHelper = new TrackerDatabase(context, "MyDB", null, 1);
    		SQLiteDatabase db = dbHelper.getWritableDatabase();
 	    	
    		db.delete("AppUsedHistory", "app_name=?", new String[]{appName});
    	
    		db.close();
    		dbHelper.close();
 	    }catch(Exception e){
 	    	e.printStackTrace();
 	    }
    }
    
    // Show options dialog controller
    // if mode==1 = Main List 
    // if mode==2 = History List
    private void showItemOptionsDialog(final String rowId, final int posi, final int mode) {
	    	
		// rowId is the _id of the pressed row and posi its position in the list that mode names.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);			
		dialog.setContentView(R.layout.custom_dialog_list);
		dialog.show();	
		
		final Button delete = (Button) dialog.findViewById(R.id.btn_delete);
		final Button btnDeleteAll = (Button) dialog.findViewById(R.id.btn_delete_all);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);		
		
		if(mode==1){
			// The label set here is what the second button's handler compares to pick between
			// not-track and edit.
			btnDeleteAll.setText(R.string.btn_not_track);
		}else{
			btnDeleteAll.setText(R.string.btn_edit);
		}
		
		btnCancel.setOnClickListener(new OnClickListener(){ 
  			@Override public void onClick(View v) {
  			// close dialog
  			 dialog.dismiss();  }
  		});
		
  		// delete the selected row
  		// and, in the main list, remove the app from the not track list
  		delete.setOnClickListener(new OnClickListener(){ 
  			@Override public void onClick(View v) {
  			// close dialog
  			 dialog.dismiss();
  			 
  			  try {
   	    			TrackerDatabase dbHelper = new TrackerDatabase(context, "MyDB", null, 1);
   	    		    SQLiteDatabase db = dbHelper.getWritableDatabase();
   	    		    // Only the pressed row is removed, so in the main list an app that has other
   	    		    // history rows appears again on reload with its next largest row.
   	    		    db.delete("AppUsedHistory", "_id=?", new String[]{rowId});
   	    		    if(mode==1){
   	    		    	// posi indexes installedApps because mode 1 comes from the main list,
   	    		    	// whose rows follow that list.
   	    		    	String appName = installedApps.get(posi).packageName;   	    		    	
   	    		    	db.delete("AppNotTrackList", "app_name=?", new String[]{appName});
   	    		    }
   	    		    db.close();
   	    		    dbHelper.close();
   	    		 }catch(Exception e){
   	    			e.printStackTrace();
   	    		 }
   	    		 
   	    		if(mode==1){
   	    			//load data again
           	        new UsageLoadTask().execute();
   	    		}else{
   	    			// In history mode the detail view is redrawn from selectedPosition before the
   	    			// main list reloads.
   	    			showAppDetails(selectedPosition);
   	    		    //load data again
           	        new UsageLoadTask().execute();
   	    		}  	    		  
  			 
  		  }
  		});
  		// end of delete
  		
  		btnDeleteAll.setOnClickListener(new OnClickListener(){ 
  			@Override public void onClick(View v) {
  	  			// close dialog
  	  			 dialog.dismiss(); 
  	  			 
  	  			 // The action is chosen by comparing the button's current text with the not-track
  	  			 // string.
  	  			 if(btnDeleteAll.getText().toString().equalsIgnoreCase(getString(R.string.btn_not_track)) ){
  	  				 ApplicationInfo application = installedApps.get(posi);
  	  				Toast toast;
  	  				if(application!=null){ //  not null		  					
  	  					// The check keeps the same package from being inserted twice into
  	  					// AppNotTrackList.
  	  					if(!isNotTracked(application.packageName) ){
  	  					  addToNotTrackList(application.packageName);
  	  					  Toast.makeText(context, "Tracking disabled" , Toast.LENGTH_SHORT).show();
  	  					
  	  					String applicationTitle = application.packageName;
  	  					try {
   	    			    	TrackerDatabase dbHelper = new TrackerDatabase(context, "MyDB", null, 1);
   	    			    	SQLiteDatabase db = dbHelper.getWritableDatabase();
   	    			    	// Every history row of the package is deleted, so the app drops out of
   	    			    	// the main list on the next load.
   	    			    	db.delete("AppUsedHistory", "app_name=?", new String[]{applicationTitle});
   	    			    	db.close();
   	    			    	dbHelper.close();
   	    			    }catch(Exception e){
   	    			    	e.printStackTrace();
   	    			    }
  	    		 
			             //load data
	              	     if(mode==1){
  	  				         
	              		     new UsageLoadTask().execute();
	              	     }else{
  	  				         showAppDetails(selectedPosition);
	              		     new UsageLoadTask().execute();
	              	     }
  	              }else{
  	            	  Toast.makeText(context, "Already set not track", Toast.LENGTH_LONG).show();	  				
  	              }
  	  				}
  	  				else{
	  					 toast = Toast.makeText(context, "Try again", Toast.LENGTH_SHORT);
	  					 toast.show();
  	  				}
  	  			   }else{
  	  				 // Reached only in history mode, where posi indexes the history lists that
  	  				 // showEditUsageDialog reads.
  	  				 showEditUsageDialog(posi);
  	  			   }
  		  }// end of on click	 
		});

	}
    // end of options dialog method 
    
    // Show application usage details when clicked on main list app
    private void showAppDetails(int position) {

	    // position indexes installedApps, so it must come from the main list built by the last
	    // load.
	    PackageManager packageManager = getActivity().getPackageManager();
	    ApplicationInfo applicationInfo = installedApps.get(position);
	    // The displayed title comes from SleepTracker.getAppShortName; the package name remains
	    // the history key.
	    String applicationTitle = SleepTracker.getAppShortName(context, applicationInfo.packageName);
	    
	      // The flag stays set until onClick runs in list mode or the fragment stops.
	      MyInstant.appDetailShown = true;
	      if (SplashActivity.showBarGraph == true) {
	        barGraphLayout.setVisibility(LinearLayout.GONE);
	      } else {
	        appListView.setVisibility(ListView.GONE);
	        addButton.setVisibility(FloatingActionButton.GONE);
	      }
	      appDetailLayout.setVisibility(LinearLayout.VISIBLE);
	      // loadHistory must run before the time text and adapter below, since it fills
	      // totalSeconds and the history lists they read.
	      loadHistory(applicationInfo.packageName);
	      appLogoView.setImageDrawable(applicationInfo.loadIcon(packageManager));
	      appTitleView.setText(applicationTitle);
	      // totalSeconds holds seconds. For 90061 this gives 1 day, 25 - 24 = 1 hour and 1501 -
	      // 25*60 = 1 minute.
	      int days = (int) TimeUnit.SECONDS.toDays(totalSeconds);
	      long hours = TimeUnit.SECONDS.toHours(totalSeconds) - (days * 24);
	      long minutes = TimeUnit.SECONDS.toMinutes(totalSeconds) - (TimeUnit.SECONDS.toHours(totalSeconds) * 60);
	      // 3700 seconds gives no days and 1 hour, so the hours-and-minutes text is used; under an
	      // hour only minutes show, so 59 seconds gives 0.
	      if (days > 0) {
	        usageTimeView.setText(days + context.getResources().getString(R.string.day) + " " + hours
	            + context.getResources().getString(R.string.hour) + " " + minutes + context.getResources().getString(R.string.min));
	      } else if (hours > 0) {
	        usageTimeView.setText(hours + context.getResources().getString(R.string.hour) + " " + minutes
	            + context.getResources().getString(R.string.min));
	      } else {
	        usageTimeView.setText(minutes + context.getResources().getString(R.string.minute));
	      }
	      // The adapter gets the seconds and dates lists just built by loadHistory.
	      UsageHistoryAdapter adapter_app = new UsageHistoryAdapter(context, R.layout.app_usages_history_list, historySeconds, historyDates, false);
	      historyListView.setAdapter(adapter_app);
	  }
    
 // end of showAppDetails method
    
    // load app usages history data
    private void loadHistory(final String applicationTitle){
    	// Fresh lists and a zero total mean that a failed query leaves an empty history and 0 time
    	// instead of the previous app's data.
    	historySeconds = new ArrayList<String>();
        historyDates = new ArrayList<String>();
        historyRowIds = new ArrayList<String>();
        totalSeconds = 0;
        
        try{
      	            TrackerDatabase dbHelper = new TrackerDatabase(context, "MyDB", null, 1);
      	            SQLiteDatabase db = dbHelper.getWritableDatabase();
      	            // Rows are ordered by _id descending, so the newest entries are listed first.
      	            Cursor cursor = db.rawQuery("SELECT * FROM AppUsedHistory WHERE  app_name=? ORDER BY _id DESC", new String[]{applicationTitle});
                
      	    		Integer COL_ID = cursor.getColumnIndex("_id");
      			    Integer COL_MINUTES = cursor.getColumnIndex("minutes");
      			    Integer COL_DATE = cursor.getColumnIndex("date");
               
      				// With no rows the lists stay empty and totalSeconds stays 0.
      				if(cursor.getCount()>0 && cursor.moveToFirst())
      				{
      				   do{
      					   // A value that fails to parse as an integer ends the loop through the
      					   // outer catch, leaving the lists filled only up to the previous row.
      					   totalSeconds += Integer.parseInt( cursor.getString(COL_MINUTES) );
      					   historyRowIds.add( cursor.getString(COL_ID) );
      					   historySeconds.add( cursor.getString(COL_MINUTES) );
      					   historyDates.add( cursor.getString(COL_DATE) );
      				  }while(cursor.moveToNext());
      			      }
      				cursor.close(); db.close(); dbHelper.close();
            
            }catch(Exception e){
            	e.printStackTrace();
            }  
           
        }// end of loadHistory
    
    // return true if this application is set to not track list
    private boolean isInNotTrackList(String applicationTitle){
    	
    	// Any database error leaves rows at 0, so the method answers false.
    	int rows = 0;
    	try {
    	    TrackerDatabase dbHelper = new TrackerDatabase(context, "MyDB", null, 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            
            Cursor cursor = db.rawQuery("SELECT * FROM AppNotTrackList WHERE app_name=?", new String[]{applicationTitle});
        	rows = cursor.getCount();
        	cursor.close();
        	db.close();
        	dbHelper.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
       
		if(rows<=0){ // if less than 1
			return false;
		}		
		return true;	   
    }// end of isInNotTrackList method
    
    
    // return true if this application is set to not track list (errors are ignored)
    private boolean isNotTracked(String applicationTitle){
    	// Same lookup as isInNotTrackList, used by the not-track button before inserting.
    	int rows = 0;
    	try {
    	    TrackerDatabase dbHelper = new TrackerDatabase(context, "MyDB", null, 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            
            Cursor cursor = db.rawQuery("SELECT * FROM AppNotTrackList WHERE app_name=?", new String[]{applicationTitle});
        	rows = cursor.getCount();
        	cursor.close();
        	db.close();
        	dbHelper.close();
    	}catch(Exception e){
    		
    	}
		if(rows<=0){ // if less than 1
			return false;
		}		
		return true;
    }
    
    // add the application to the not track list
    private void addToNotTrackList(String appName){
    	
    	// Inserts unconditionally; the caller checks isNotTracked first so one package gets one
    	// row.
    	try {
    	    TrackerDatabase dbHelper = new TrackerDatabase(context, "MyDB", null, 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            
            ContentValues values = new ContentValues();
            values.put("app_name", appName);      
            db.insert("AppNotTrackList", null, values);
            db.close();
            dbHelper.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    @Override
    public void onClick(View view) {
    	// In bar-graph mode the graph comes back and the detail view hides; in list mode the list
    	// returns and appDetailShown is cleared.
    	if(SplashActivity.showBarGraph==true){
    		barGraphLayout.setVisibility(LinearLayout.VISIBLE);
    		appDetailLayout.setVisibility(LinearLayout.GONE);
    	}else{  
	    	    appDetailLayout.setVisibility(LinearLayout.GONE);
	    	    appListView.setVisibility(ListView.VISIBLE);  
	    	    MyInstant.appDetailShown = false;
    	}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
			// context is the hosting activity and is used by every database helper and dialog in
			// this class.
			View view = inflater.inflate(R.layout.fragment_app_usage_all, container, false);
			context = getActivity();

			appListView = (ListView) view.findViewById(R.id.list);
			historyListView = (ListView) view.findViewById(R.id.list_app_history);
			appDetailLayout = (LinearLayout) view.findViewById(R.id.relativeLatyout);
			barGraphLayout = (LinearLayout) view.findViewById(R.id.barGraphLayout);
			
			appLogoView = (ImageView) view.findViewById(R.id.imgAppLogo);
			appTitleView = (TextView) view.findViewById(R.id.txtAppTitle);
			usageTimeView = (TextView) view.findViewById(R.id.txtAppUsagesTime);
			addButton = (FloatingActionButton) view.findViewById(R.id.appButtonFloat);
			usageAccessLink = (TextView) view.findViewById(R.id.txt_frament_enable_app_usage_hyperlink);
			addButton.setOnClickListener(this);
			appListView.setOnItemClickListener(this);
			appListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(android.widget.AdapterView<?> l, View v, int position, long id) {		  
					// The size check also covers the entry added by addForegroundApp, which has no
					// row id: when it is the only entry, appRowIds is empty and the long press is
					// ignored.
					if(appRowIds.size()>0){					
						showItemOptionsDialog(appRowIds.get(position), position, 1);
					}
					return true;
				}
			});
			
			historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				  @Override
				public void onItemClick(AdapterView<?> l, View v, int position, long id) {		  
					// position indexes historyRowIds because the history adapter is built from the
					// parallel history lists.
					if(historyRowIds.size()>0){				
					   showItemOptionsDialog(historyRowIds.get(position), position, 2);
					}			
				}
			  });			
			
			usageAccessLink.setOnClickListener(new OnClickListener(){ 
	  			@Override public void onClick(View v) {
	  				// open the usage access settings while no usage stats are available
	  				if(prefs.getBoolean2(context, "PREF_APPUSAGE_SETTINGS_STATUS", false)
	  						&& SleepTracker.queryUsageStats(getActivity()).isEmpty()){
	  					// Opens the system usage access screen only when the preference flag is
	  					// set and the usage stats query comes back empty.
	  					Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
	  					startActivity(intent);
	  				}
	  		    }
	  		});
			
    		
			return view;
    }
    
    // when user click on Main Application List and its particular item
    @Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position,
			long id) {
		// Saved so that edits and deletes made from the history list can redraw this same app.
		selectedPosition = position;
		showAppDetails(position);
	}
    
    /**
     * Reads all usage rows in the background and publishes one row per installed package, plus up
     * to seven bar entries, to the fragment.
     */
    private class UsageLoadTask extends AsyncTask<Void, Void, Void> {
	    
	    private ProgressDialog progressDialog = null;
	    // Each load fills its own lists, so a load running while another's results are shown or
	    // tapped does not empty them. onPostExecute hands them to the fragment.
	    private List<ApplicationInfo> installedApps;
	    private List<String> seenPackages, appSeconds, appDates, appPercents, appRowIds;
	    private String[] barLabels;
	    private float[] barValues;
	    
	    @Override
	    protected Void doInBackground(Void... params) {
	    	
			installedApps = new ArrayList<ApplicationInfo>();
			seenPackages = new ArrayList<String>();
	    	appSeconds = new ArrayList<String>();
	    	appDates = new ArrayList<String>();
	    	appPercents = new ArrayList<String>();
	    	appRowIds = new ArrayList<String>();
	    	
	    	// Seven empty labels and zero values, so bars beyond the apps found stay blank.
	    	barLabels = new String[]{"","","","","","",""};
	        barValues  = new float[]{0,0,0,0,0,0,0};
	    	
	    	try{
		    	Cursor cursor = TrackerDatabase.getInstance(context).getWritableDatabase()
		    			.rawQuery("SELECT * FROM AppUsedHistory ORDER BY minutes DESC", null);
		    	
		    	Integer COL_ID = cursor.getColumnIndex("_id");
			    Integer COL_APPNAME = cursor.getColumnIndex("app_name");
			    Integer COL_MINUTES = cursor.getColumnIndex("minutes");
			    Integer COL_DATE = cursor.getColumnIndex("date");
			    Integer COL_PERCENT = cursor.getColumnIndex("percent");
				// Counts accepted apps, not rows, so it selects the bar slot for the next new
				// package.
				int index = 0;
				
				if(cursor.getCount()>0 && cursor.moveToFirst())
				{
					do{
						String appName = cursor.getString(COL_APPNAME);
			  		    // The first row seen for each package wins; with rows A 300, B 200, A 100
			  		    // in that order, A is listed with 300 and B with 200, each with that row's
			  		    // id, date and percent.
			  		    if(!seenPackages.contains(appName)){ // if not did not exist on main list
			  		    	
			  		      PackageManager mPackageManager = context.getPackageManager();
			              try{
			                 ApplicationInfo ai = mPackageManager.getApplicationInfo(appName, 0);
			                 
			                 // The first seven accepted apps fill the bars with the stored value
			                 // divided by 60; 7200 gives 120.0, and barMax rises to 120 if it was
			                 // lower.
			                 if(index < 7){ // for 7 values and text
			       	             barLabels[index] = appName;
			       	             barValues[index] = Float.parseFloat(cursor.getString(COL_MINUTES))/60;
			       	             if(barMax < Integer.parseInt(cursor.getString(COL_MINUTES))/60){
			       	            	barMax = Integer.parseInt(cursor.getString(COL_MINUTES))/60;
			       	             }
			        		  }// end if 
			                 
			  		    	 seenPackages.add(appName); // adding packagename for next iterations
							 installedApps.add(ai);
							 appRowIds.add( cursor.getString(COL_ID) );
							 appSeconds.add( cursor.getString(COL_MINUTES) );
							 appDates.add( cursor.getString(COL_DATE) );
							 appPercents.add( cursor.getString(COL_PERCENT) );
							 index++;
			              }catch(PackageManager.NameNotFoundException  ne){
			                 ne.printStackTrace();
			                 deleteAppHistory(cursor.getString(COL_APPNAME));
			              }			  		     
			  	      }
					}while(cursor.moveToNext());
			  }
				cursor.close();				
		    	
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
			    
			return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	
	    	// Runs on the main thread; the progress dialog is dismissed before the lists are
	    	// swapped into the fragment.
	    	progressDialog.dismiss();
	    	AppUsageFragment.this.installedApps = installedApps;
	    	AppUsageFragment.this.appSeconds = appSeconds;
	    	AppUsageFragment.this.appDates = appDates;
	    	AppUsageFragment.this.appPercents = appPercents;
	    	AppUsageFragment.this.appRowIds = appRowIds;
	    	// With no rows, above API 20 an empty usage stats query swaps a visible list for the
	    	// access link; otherwise the foreground app is added, and a visible link is swapped
	    	// back for the list.
	    	if(installedApps.size()==0 ){
	    	   if (android.os.Build.VERSION.SDK_INT > 20) {
				   if(SleepTracker.queryUsageStats(context).isEmpty()){				  
					   if(appListView.getVisibility()==0){
					      appListView.setVisibility(ListView.GONE);
					      usageAccessLink.setVisibility(TextView.VISIBLE);
					   }
			        }else{
			    	   // Must follow the swap above, because addForegroundApp appends to the
			    	   // fragment's lists, which are now the same objects given to the adapter
			    	   // below.
			    	   addForegroundApp();
					   if(usageAccessLink.getVisibility()==0){
					      appListView.setVisibility(ListView.VISIBLE);
					      usageAccessLink.setVisibility(TextView.GONE);
					   }		    	    
			        }
	    	   }else // if api level is 20 or lower
	    	       addForegroundApp();
			}
	    	
	    	// dashbaord item main application list
	        DashboardUsageAdapter adapter = new DashboardUsageAdapter(context, R.layout.dashboard_appusage_item, installedApps, appSeconds, appDates, appPercents);
				// The adapter receives the four parallel lists, so a list row and its position in
				// them match.
				appListView.setAdapter( adapter );
				// isAdded guards getChildFragmentManager, and commitAllowingStateLoss lets the
				// replace go through even after the fragment's state was saved.
				if(SplashActivity.showBarGraph == true && isAdded()){
					// show the bar graph of the top apps
					Bundle bundle = new Bundle();
					Fragment bar = new BarGraphFragment();
					// The keys bar_labels, bar_values and bar_max are what the graph fragment is
					// given as arguments.
					bundle.putStringArray("bar_labels", barLabels);
					bundle.putFloatArray("bar_values", barValues);
					bundle.putInt("bar_max", barMax);
					bar.setArguments(bundle);	
					FragmentTransaction fragment = getChildFragmentManager().beginTransaction();  	            			  
					fragment.replace(R.id.barGraph, bar);
					fragment.commitAllowingStateLoss();
				}
		        super.onPostExecute(result);
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // A dialog left showing by this same task instance is dismissed before a new one is
	        // created.
	        if (progressDialog != null && progressDialog.isShowing()) {
	            progressDialog.dismiss();
	        }
	        progressDialog = new ProgressDialog(context);
	            progressDialog.setMessage("Loading application info...");
	            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
	            progressDialog.setCancelable(false);
	            progressDialog.show();
	    }
	 }
    
    // on resume
	@Override
    public void onResume() {
	    // Every return to the fragment reloads the usage list from the database.
	    super.onResume();
	    	// Uses execute(), like the other reload calls, so loads run one at a time.
	    	new UsageLoadTask().execute();
    }
	
	 @Override
	    public void onStop() {
	        super.onStop();
	        // Clearing the flag means the detail view is not counted as shown once the fragment is
	        // no longer visible.
	        MyInstant.appDetailShown = false;
	    }
}
