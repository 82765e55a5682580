/*
 * Shows a full-screen list of required and optional permissions passed in by another activity,
 * lets the user request each missing one, and returns to that activity once no required permission
 * is missing. The caller closes itself after starting this screen, and this screen restarts the
 * caller by class name from returnToTarget. While it exists, the activity installs a process-wide
 * uncaught-exception handler and restores the previous one on destroy. handleIntent fills both
 * lists from the intent extras, and onResume checks the required list each time the user comes
 * back from a permission prompt.
 */
package com.meltetro.commons.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppEnvironment;
import app.core.AppPreferences;
import app.core.GuiUtils;
import app.core.Logger;
import app.core.SdkVersion;

import app.permissions.PermissionHelper;

import com.meltetro.commons.res.Layouts;
import com.meltetro.commons.res.StringIds;
import com.meltetro.commons.res.ViewIds;

public class PermissionsActivity extends AppCompatActivity {
    /**
     * These three keys are shared between startPermissionsActivity, which writes the extras, and
     * handleIntent, which reads them.
     */
    public static 	String 					requiredPermissionsKey 		= "REQUIRED_PERMISSIONS_DATA";
    public static 	String 					optionalPermissionsKey 		= "OPTIONAL_PERMISSIONS_DATA";
    public static 	String 					classNameKey 				= "PERMISSIONS_ACTIVITY";

    public	     	RecyclerView 			requiredList;
    public	     	RecyclerView 			optionalList;
    public Thread.UncaughtExceptionHandler uncaughtHandler				= (thread, ex) -> handleUncaughtException(thread, ex);
    /**
     * Captured before the constructor installs this activity's handler, so it holds the handler
     * that was active before and can be chained to and restored.
     */
    public Thread.UncaughtExceptionHandler previousHandler 			= Thread.getDefaultUncaughtExceptionHandler();
    public 		String 					targetClassName 			= null;
    public 		PermissionsAdapter 		requiredAdapter 			= null;
    public 		PermissionsAdapter 		optionalAdapter 			= null;


    /**
     * Sets the handler for the whole process, replacing the default for every thread, not only
     * this activity's, until this activity is destroyed.
     */
    public PermissionsActivity() {
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }

    /**
     * Logs the crash, offers it for sharing, closes this screen, then goes on to the handler it
     * replaced.
     */
    private void handleUncaughtException(Thread t, Throwable ex) {
        Logger.errorWithThrowable("PermissionsActivity", "Uncaught exception in permissions activity.", ex);
        GuiUtils.shareError(PermissionsActivity.this, ex);
        finish();
        if (previousHandler != null) previousHandler.uncaughtException(t, ex);
    }

    @Override
    public void onDestroy() {
        // Restores the old handler only if ours is still installed, so a handler set by other code
        // in the meantime is not overwritten.
        if (Thread.getDefaultUncaughtExceptionHandler() == uncaughtHandler)
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        super.onDestroy();
    }


    private void onSettingsClick(View view) {
        // The settings button calls the same share routine used for crashes, passing no throwable.
        GuiUtils.shareError(this, null);
    }

    private void onContinueClick(View view) {
        returnToTarget();
    }

    public static boolean handleWorkingDirectoryResult(int requestCode, int resultCode, Intent data) {
        Logger.info("PermissionsActivity", "Processing permission " + requestCode);
        // Returns true only for the working-directory request code with RESULT_OK; any other
        // combination changes nothing and returns false. In the accepted case data must carry a
        // URI.
        if (requestCode == PermissionHelper.WORKING_DIRECTORY_REQUEST && resultCode == Activity.RESULT_OK) {
            String fileUri = data.getData().toString();
            Logger.info("PermissionsActivity", "Setting working directory " + fileUri);
            // The URI is stored as its string form and not checked further.
            AppPreferences.getInstance().setWorkingDirectory(fileUri);
            return true;
        }
        else {return false;}
    }


    public static void startPermissionsActivity(Activity activity, int[] required, int optional[]) {
        Bundle bundle = new Bundle();

        bundle.putIntArray(requiredPermissionsKey, required);
        bundle.putIntArray(optionalPermissionsKey, optional);
        // The caller's class name is recorded so returnToTarget can start the same activity again.
        bundle.putString(classNameKey, activity.getClass().getName());

        GuiUtils.startActivityOfClass(
                activity,
                PermissionsActivity.class,
                bundle);

        // The caller is closed after this screen is started; on Lollipop and above
        // finishAndRemoveTask also drops its task from the recent-apps list.
        if (SdkVersion.isLollipopOrAbove()) {
            activity.finishAndRemoveTask();
        }
        else {
            activity.finish();
        }
    }


    public final void returnToTarget() {
        try {
            // The target is looked up by name; if no such class exists nothing is started, but
            // this screen still finishes.
            Class activityClass = Class.forName(targetClassName);
            GuiUtils.startActivityOfClass(this, activityClass, null);
        } catch (ClassNotFoundException e) {	}
        finish();
    }


    public final void handleIntent(Intent intent) {
        int[] required 	= intent.getIntArrayExtra(requiredPermissionsKey);
        int[] optional 	= intent.getIntArrayExtra(optionalPermissionsKey);

        targetClassName	= intent.getStringExtra(classNameKey);

        // Both adapters are rebuilt on each call, so a new intent delivered through onNewIntent
        // replaces the lists entirely.
        requiredAdapter = new PermissionsAdapter(required);
        requiredList.setAdapter(requiredAdapter);

        optionalAdapter = new PermissionsAdapter(optional);
        optionalList.setAdapter(optionalAdapter);

        // With no optional permissions, the optional section's title and list are hidden; the
        // required section is always shown.
        if (optional.length == 0) {
            findViewById(ViewIds.optionalPermissionsTitle).setVisibility(View.GONE);
            optionalList.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        // Overriding finish makes every exit path, including returnToTarget and the crash handler,
        // remove the task on Lollipop and above.
        if (SdkVersion.isLollipopOrAbove()) {
            finishAndRemoveTask();
        }
        else {
            super.finish();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The boolean result is not used here; a working-directory result is stored and anything
        // else is ignored.
        handleWorkingDirectoryResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String appName = AppEnvironment.getInstance().getAppName();

        // Layout managers are set before handleIntent runs, because handleIntent needs
        // requiredList and optionalList already found in order to attach adapters to them.
        GuiUtils.setFullscreen(this, true);
        setContentView(Layouts.activityPermissions);

        setTitle(String.format(getString(StringIds.permissionsTitle), appName));
        ((ImageView)findViewById(ViewIds.appIcon)).setImageResource(GuiUtils.getLauncherIcon());
        ((TextView)findViewById(ViewIds.descriptionText)).setText(String.format(getString(StringIds.permissionsDescription), appName));

        requiredList = findViewById(ViewIds.requiredPermissionsList);
        requiredList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        optionalList = findViewById(ViewIds.optionalPermissionsList);
        optionalList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        findViewById(ViewIds.settingsButton).setOnClickListener(v -> onSettingsClick(v));
        findViewById(ViewIds.continueButton).setOnClickListener(v -> onContinueClick(v));

        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.info("PermissionsActivity", "Processing request permissions result");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the required list is rebound here, so its switches show newly granted permissions;
        // the optional list keeps its current rows until it is rebound.
        requiredList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the return from a system permission prompt; once no
        // required permission is missing the user is sent back to the target, whatever the
        // optional ones are.
        if (!PermissionHelper.isMissingPermissions(this, requiredAdapter.permissions)) {
            returnToTarget();
        }
    }



    /**
     * Binds one row per permission code: a switch showing the permission's title and granted
     * state, and its description text below.
     */
    public class PermissionsAdapter extends RecyclerView.Adapter<PermissionsAdapter.PermissionViewHolder> {

        public int[] permissions;

        public class PermissionViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout itemLayout;

            public PermissionViewHolder(LinearLayout pLayout) {
                super(pLayout);
                itemLayout = pLayout;
            }
        }

        public PermissionsAdapter(int[] permissions) {
            this.permissions 	= permissions;
        }

        @Override
        public int getItemCount() {
            return permissions.length;
        }

        @Override
        public void onBindViewHolder(PermissionViewHolder holder, int position) {
            Context context 		= holder.itemLayout.getContext();
            SwitchCompat switchButton = holder.itemLayout.findViewById(ViewIds.permissionSwitch);
            TextView rationale 			= holder.itemLayout.findViewById(ViewIds.permissionRationale);

            // The holder's adapter position is read instead of the position argument, the same
            // lookup used later inside the click listener.
            switchButton.setChecked(PermissionHelper.isGranted(context, permissions[holder.getAdapterPosition()]));
            switchButton.setText(PermissionHelper.getTitle(context, permissions[holder.getAdapterPosition()]));
            rationale.setText(PermissionHelper.getDescription(context, permissions[holder.getAdapterPosition()]));

            // For a missing permission the row, the switch and the text all request just that
            // permission; a granted switch is made unclickable so the user cannot turn it off.
            if (!switchButton.isChecked()) {
                View.OnClickListener clickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        // The position is read again when the click happens, so the listener maps
                        // to whatever item the holder shows at that moment.
                        int permission = PermissionsAdapter.this.permissions[holder.getAdapterPosition()];
                        PermissionHelper.request(PermissionsActivity.this, new int[] { permission }, false);
                    }
                };

                ((View)switchButton.getParent()).setOnClickListener(clickListener);
                switchButton.setOnClickListener(clickListener);
                rationale.setOnClickListener(clickListener);
            }
            else {
                switchButton.setClickable(false);
            }
        }

        @Override
        public PermissionViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(Layouts.permissionItem, parent, false);

            return new PermissionViewHolder(itemLayout);
        }
    }
}
