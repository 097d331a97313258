/*
 * Shows one-time prompts on devices from specific manufacturers; they point the user to the
 * vendor's own autostart and power screens, or just explain battery saving. Every method first
 * checks AppUsageTracker.getManufacturer() without regard to case. For the second of the two
 * vendors gated together, it also requires SDK_INT at or below O (API 26), so on API 27 that
 * vendor sees nothing. Whether a dialog shows lives in a SharedPrefs boolean that its buttons set
 * to true, so a dialog comes back on later calls only if it was closed without a button. Vendor
 * screens are launched by explicit component names, and any launch failure is only printed.
 */
package app.oem;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import app.usage.AppUsageTracker;

import com.vallerio.instant.R;

/**
 * Holds only static helpers. Each call builds its own SharedPrefs and dialog, so calls share
 * nothing except the stored preference keys.
 */
public class OemDialogs {

    /**
     * Opens the vendor power-consumption screen directly, without a dialog. Only the first
     * manufacturer in the gate gets an intent started. For the second, the gate passes but no
     * component is set and nothing is launched.
     */
    public static void openPowerManager(Context context) {
        //OPPO CUSTOMIZATION
        if (AppUsageTracker.getManufacturer().equalsIgnoreCase("oppo") || (AppUsageTracker.getManufacturer().equalsIgnoreCase("vivo") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O)) {
            Intent intent = new Intent();
            if (AppUsageTracker.getManufacturer().equalsIgnoreCase("oppo")) {
                try {
                    // setClassName targets an exact package and activity, so this works only if
                    // that activity exists on the device and can be started. Otherwise
                    // startActivity throws and the catches below absorb it.
                    intent.setClassName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity");
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // ActivityNotFoundException has to be caught before Exception because it is a
                    // subclass. Both branches only print, so the caller gets no signal that the
                    // screen did not open.
                    e.printStackTrace();

                } catch (Exception e) {
                    // The generic branch also takes runtime errors such as a SecurityException, or
                    // the error a non-Activity context can raise when starting an activity without
                    // FLAG_ACTIVITY_NEW_TASK.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks once whether to open the vendor autostart list. It returns without showing anything
     * when the manufacturer gate fails or PREF_DONT_SHOW_AUTOSTART_DIALOG is already true. Showing
     * the dialog needs a context that can host windows, such as an Activity.
     */
    public static void showAutostartDialog(final Context context) {
        final SharedPrefs prefs = new SharedPrefs();
        //OPPO CUSTOMIZATION
        if (AppUsageTracker.getManufacturer().equalsIgnoreCase("oppo") || (AppUsageTracker.getManufacturer().equalsIgnoreCase("vivo") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O)) {
            if (!prefs.getBoolean(context, "PREF_DONT_SHOW_AUTOSTART_DIALOG", false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                final CheckBox checkBox = new AppCompatCheckBox(context);
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // setPadding takes raw pixels, so the 24 here is not scaled by screen density.
                linearLayout.setPadding(24, 24, 24, 24);
                linearLayout.addView(checkBox);
                builder.setView(linearLayout);
                checkBox.setText(context.getResources().getString(R.string.do_not_show_again));
                // This reads the same key that had to be false to get here, so the box always
                // starts unchecked.
                checkBox.setChecked(prefs.getBoolean(context, "PREF_DONT_SHOW_AUTOSTART_DIALOG", false));
                builder.setTitle(context.getResources().getString(R.string.autostart_title));
                builder.setMessage(context.getResources().getString(R.string.autostart));
                builder.setNegativeButton(context.getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel sets the flag as well, so declining hides the dialog for good,
                        // just as OK does.
                        prefs.putBoolean(context, "PREF_DONT_SHOW_AUTOSTART_DIALOG", true);
                    }
                });
                builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The flag is stored before the launch, so a missing or failing vendor
                        // screen still does not bring the dialog back.
                        prefs.putBoolean(context, "PREF_DONT_SHOW_AUTOSTART_DIALOG", true);
                        dialogInterface.dismiss();
                        Intent intent = new Intent();
                        // The manufacturer is read again at click time. One of the two branches
                        // matches whenever getManufacturer returns the same value it returned when
                        // the dialog was built.
                        if (AppUsageTracker.getManufacturer().equalsIgnoreCase("oppo")) {
                            try {
                                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (AppUsageTracker.getManufacturer().equalsIgnoreCase("vivo")) {
                            try {
                                // For the second vendor this opens its background-startup manager,
                                // and failures are handled as in the first branch.
                                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                // show() returns at once and the flag changes only later, inside the listeners, so
                // a second call before any tap shows another copy.
                builder.show();
            }
        }
    }

    /**
     * Works like showAutostartDialog but has its own key, PREF_DONT_SHOW_BATTERY_SAVER_DIALOG, and
     * no checkbox. Its OK button targets the same power-consumption screen that openPowerManager
     * uses.
     */
    public static void showBatterySaverDialog(final Context context){
        final SharedPrefs prefs = new SharedPrefs();
        //OPPO CUSTOMIZATION
        if(AppUsageTracker.getManufacturer().equalsIgnoreCase("oppo") || (AppUsageTracker.getManufacturer().equalsIgnoreCase("vivo") && Build.VERSION.SDK_INT<=Build.VERSION_CODES.O)){
            if (!prefs.getBoolean(context, "PREF_DONT_SHOW_BATTERY_SAVER_DIALOG", false)) {
                AlertDialog.Builder b=new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                b.setTitle(context.getResources().getString(R.string.battery_saver_title));
                b.setMessage(context.getResources().getString(R.string.battery_saver_desc));
                b.setNegativeButton(context.getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Storing the key here means either button ends the prompt permanently.
                        prefs.putBoolean(context, "PREF_DONT_SHOW_BATTERY_SAVER_DIALOG", true);
                    }
                });
                b.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() { // open the OPPO power manager

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        prefs.putBoolean(context, "PREF_DONT_SHOW_BATTERY_SAVER_DIALOG", true);
                        dialogInterface.dismiss();
                        Intent intent = new Intent();
                        // For the second vendor, OK only stores the flag and closes the dialog; no
                        // screen is opened.
                        if(AppUsageTracker.getManufacturer().equalsIgnoreCase("oppo")) {
                            try {
                                intent.setClassName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity");
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                b.show();
            }
        }
    }
    /**
     * Huawei-only prompt, shown until one of its buttons stores the _HAUWEI flag. The buttons
     * open no settings screen.
     */
    public static void showHuaweiBatterySaverDialog(final Context context){
        final SharedPrefs prefs = new SharedPrefs();
        //HUAWEI CUSTOMIZATION
        if(AppUsageTracker.getManufacturer().equalsIgnoreCase("HUAWEI")){
            // This key is separate from the one used by showBatterySaverDialog, so on a device
            // passing both gates each prompt would get its own single showing.
            if (!prefs.getBoolean(context, "PREF_DONT_SHOW_BATTERY_SAVER_DIALOG_HAUWEI", false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                final CheckBox checkBox = new AppCompatCheckBox(context);
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setPadding(24, 24, 24, 24);
                linearLayout.addView(checkBox);
                builder.setView(linearLayout);
                checkBox.setText(context.getResources().getString(R.string.do_not_show_again));
                // The checked state comes from a separate _CHECKBOX key, not from the key that
                // gates the dialog.
                checkBox.setChecked(prefs.getBoolean(context, "PREF_DONT_SHOW_BATTERY_SAVER_DIALOG_HAUWEI_CHECKBOX", false));
                builder.setTitle(context.getResources().getString(R.string.battery_saver_title));
                builder.setMessage(context.getResources().getString(R.string.battery_saver_desc_huawei));
                builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Both buttons dismiss explicitly and store the same flag, so they differ
                        // only in their labels.
                        prefs.putBoolean(context, "PREF_DONT_SHOW_BATTERY_SAVER_DIALOG_HAUWEI", true);
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(context.getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        prefs.putBoolean(context, "PREF_DONT_SHOW_BATTERY_SAVER_DIALOG_HAUWEI", true);
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * The same dialog as above, also gated on PREF_DONT_SHOW_BATTERY_SAVER_DIALOG_HAUWEI. Both
     * buttons set that key, so the dialog appears only until the first tap.
     */
    public static void showHuaweiBatterySaverPrompt(final Context context) {

        // It is gated by the same key as showHuaweiBatterySaverDialog, so once either method's
        // dialog is answered, neither one shows again.
        final SharedPrefs prefs = new SharedPrefs();
        //HUAWEI CUSTOMIZATION
        if(AppUsageTracker.getManufacturer().equalsIgnoreCase("HUAWEI")){
            if (!prefs.getBoolean(context, "PREF_DONT_SHOW_BATTERY_SAVER_DIALOG_HAUWEI", false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                final CheckBox checkBox = new AppCompatCheckBox(context);
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setPadding(24, 24, 24, 24);
                linearLayout.addView(checkBox);
                builder.setView(linearLayout);
                checkBox.setText(context.getResources().getString(R.string.do_not_show_again));
                checkBox.setChecked(prefs.getBoolean(context, "PREF_DONT_SHOW_BATTERY_SAVER_DIALOG_HAUWEI_CHECKBOX", false));
                builder.setTitle(context.getResources().getString(R.string.battery_saver_title));
                builder.setMessage(context.getResources().getString(R.string.battery_saver_desc_huawei));
                builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        prefs.putBoolean(context, "PREF_DONT_SHOW_BATTERY_SAVER_DIALOG_HAUWEI", true);
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(context.getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        prefs.putBoolean(context, "PREF_DONT_SHOW_BATTERY_SAVER_DIALOG_HAUWEI", true);
                        dialogInterface.dismiss();
                    }
                });
                // Like the other helpers, this returns immediately; the key is written only from
                // the button listeners.
                builder.show();
            }
        }

    }

}
