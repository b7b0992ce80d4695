/*
 * Shows the system share sheet for MRGSShareOptions and tells a ResultReceiver how it ended. start
 * turns the option files into absolute paths and passes them, with the text, subject and receiver,
 * as extras. onCreate turns the paths into FileProvider content URIs, builds a send intent and
 * opens a chooser for a result. onActivityResult forwards the result code and finishes, and the
 * file and chooser error paths call it directly with RESULT_CANCELED.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.internal.utils.ShareUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Launches the share sheet built from MRGSShareOptions and reports its result code to the
 * receiver.
 */
public final class MRGSShareActivityProxy extends Activity {

    private static final String EXTRA_TEXT = "mrgs_share_text";
    private static final String EXTRA_SUBJECT = "mrgs_share_subject";
    private static final String EXTRA_FILES = "mrgs_share_files";
    private static final String EXTRA_RECEIVER = "mrgs_share_receiver";
    private static final int REQUEST_SHARE = 1;

    @Nullable
    private ResultReceiver receiver;

    public static void start(@NonNull Context context, @NonNull MRGSShareOptions options,
                             @NonNull ResultReceiver receiver) {
        // Files travel as absolute path strings in a string list extra.
        ArrayList<String> files = new ArrayList<>();
        for (File file : options.getFiles()) {
            files.add(file.getAbsolutePath());
        }
        Intent intent = new Intent(context, MRGSShareActivityProxy.class)
                .putExtra(EXTRA_TEXT, options.getText())
                .putExtra(EXTRA_SUBJECT, options.getSubject())
                .putStringArrayListExtra(EXTRA_FILES, files)
                .putExtra(EXTRA_RECEIVER, receiver);
        // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The receiver is read back from the intent on every creation, including after the
        // activity is recreated.
        receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        // After recreation the chooser has already been opened, so it is not opened twice; its
        // result still arrives in onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<String> files = intent.getStringArrayListExtra(EXTRA_FILES);
        if (files != null && !files.isEmpty()) {
            // The authority must match the FileProvider declared for the app, or getUriForFile
            // cannot map the files.
            String authority = ShareUtils.getFileProviderAuthority(this);
            try {
                for (String path : files) {
                    uris.add(FileProvider.getUriForFile(this, authority, new File(path)));
                }
            } catch (IllegalArgumentException e) {
                // A file outside the paths of res/xml/mrgs_file_paths.xml can't be shared.
                MRGSLog.error("MRGSShareActivityProxy couldn't share the files", e);
                // One unshareable path cancels the whole share; the cancel is reported and the
                // activity finishes.
                onActivityResult(REQUEST_SHARE, RESULT_CANCELED, null);
                return;
            }
        }
        // Zero or one URI uses ACTION_SEND, two or more use ACTION_SEND_MULTIPLE; for example,
        // three files give SEND_MULTIPLE with a list of streams.
        Intent send = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        send.setType(uris.isEmpty() ? "text/plain" : "*/*");
        putIfNotNull(send, Intent.EXTRA_TEXT, intent.getStringExtra(EXTRA_TEXT));
        putIfNotNull(send, Intent.EXTRA_SUBJECT, intent.getStringExtra(EXTRA_SUBJECT));
        if (uris.size() == 1) {
            send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else if (uris.size() > 1) {
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        if (!uris.isEmpty()) {
            // Lets the chosen app read the content URIs.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The receiver hears which target was picked, which the chooser's result code does not tell.
        PendingIntent picked = PendingIntent.getBroadcast(this, 0,
                new Intent(this, MRGSShareBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // The createChooser overload with an IntentSender exists from API 22; older devices
            // get a chooser that does not report the pick.
            startActivityForResult(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                    ? Intent.createChooser(send, null, picked.getIntentSender())
                    : Intent.createChooser(send, null), REQUEST_SHARE);
        } catch (Exception e) {
            MRGSLog.error("MRGSShareActivityProxy couldn't open the share sheet", e);
            // A chooser that cannot start is reported as a cancel.
            onActivityResult(REQUEST_SHARE, RESULT_CANCELED, null);
        }
    }

    private static void putIfNotNull(Intent intent, String key, @Nullable String value) {
        if (value != null) {
            intent.putExtra(key, value);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A flow already answered by MRGSShareBroadcastReceiver has no listener left.
        if (receiver != null && MRGSShareBroadcastReceiver.shareResultListener != null) {
            // Only the result code goes out, with no data bundle.
            receiver.send(resultCode, null);
        }
        // Cleared so this activity sends no second result.
        receiver = null;
        finish();
    }
}
