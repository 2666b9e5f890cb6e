/*
 * Shows the app version, links to the tool, statement and ICP screens, and drives an in-app
 * update. A tap on the update row runs checkUpdate on a worker thread, which parses the server
 * reply into updateInfo and posts one result code to messageHandler on the main thread. Code 1
 * opens showUpdateDialog, whose confirm button calls startDownload. That thread downloads the APK,
 * keeps it only if isSignedLikeThisApp accepts it, and hands it to installApk. updateInfo is the
 * state these steps share: it is written on the worker thread and read on the main thread after
 * the message arrives.
 */
package com.veldelio.multibeacon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.veldelio.multibeacon.listeners.ClickThrottleListener;
import com.dorlarix.BeaconConf.data.UpdataInfo;
import com.dorlarix.BeaconConf.tools.DownLoadManager;
import com.dorlarix.BeaconConf.tools.ToastUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

public class AboutActivity extends AppCompatActivity {

    /**
     * Query spinner built by initProgressDialog. checkUpdate shows it and messageHandler dismisses
     * it for every result code.
     */
    ProgressDialog progressDialog;
    /**
     * Null until a check reads a reply. Each later successful read replaces it, and
     * showUpdateDialog and startDownload read it.
     */
    private UpdataInfo updateInfo;
    /**
     * Built with the no-argument Handler constructor during field setup, so it binds to the looper
     * of the thread that creates the activity. Its toasts and dialogs therefore run there even
     * when worker threads post to it.
     */
    Handler messageHandler = new Handler()
            {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Dismisses the query spinner before any code is handled, including code 4
                    // from startDownload, which uses its own dialog.
                    progressDialog.dismiss();
                    switch (msg.what) {

                        // Code 0 (no newer version) shows a toast; 1 shows the update dialog; 2
                        // reports that the server query failed; 4 reports that the download
                        // failed. Other codes only close the spinner.
                        case 0:
                            Toast.makeText(getApplicationContext(), getString(R.string.zuixinbanben), Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            showUpdateDialog();
                            break;
                        case 2:
                            Toast.makeText(getApplicationContext(), getString(R.string.getservicefail), Toast.LENGTH_SHORT).show();
                            break;
                        case 4:
                            Toast.makeText(getApplicationContext(), getString(R.string.downloadfail), Toast.LENGTH_SHORT).show();
                            break;

                    }
                }
            };

    private void openStatement() {
        Intent intent = new Intent(this, WebViewActivity.class);
        startActivity(intent);
    }

    private void applyFlags(boolean isDarkMode) {
    }

    /**
     * Clears the title and installs the toolbar as the action bar. onOptionsItemSelected handles
     * the up arrow it enables.
     */
    private void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.detil_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void copyToClipboard(Context context, String text, String label) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText(label, text);
        // The copy and its toast happen only when the clipboard service is found. Otherwise the
        // call does nothing.
        if (manager != null) {
            manager.setPrimaryClip(data);

            ToastUtil.showToast("文本已复制到粘贴板");
        }
    }

    /**
     * The spinner can be closed with back but not by touching outside. Closing it does not stop
     * the query thread, whose result still reaches messageHandler.
     */
    protected void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(progressDialog.STYLE_SPINNER);
        progressDialog.setTitle(null);
        progressDialog.setIcon(null);
        progressDialog.setMessage(getString(R.string.zhengzaichaxun));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
    }
    protected void startDownload() {
        // A new horizontal dialog, separate from the query spinner field it shadows, shows the
        // download. It is passed to DownLoadManager along with the URL.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(progressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.zhengzaixiazai));
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    File file = DownLoadManager.getFileFromServer(updateInfo.getUrl(), progressDialog);
                    // An APK whose package name or signing certificates differ from the installed
                    // app is deleted. The exception thrown then takes the same path as a failed
                    // download and ends in code 4.
                    if (!isSignedLikeThisApp(file)) {
                        file.delete();
                        throw new SecurityException("APK package or signature does not match the installed app");
                    }
                    // Waits 3 seconds on this worker thread before asking the system to install.
                    sleep(3000);
                    installApk(file);
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // Any failure, whether in the download, the signature check, the sleep or the
                    // installer start, closes the dialog and posts code 4.
                    progressDialog.dismiss();
                    Message msg = new Message();
                    msg.what = 4;
                    messageHandler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Asks the update server (R.string.update_url) for the update information and answers through
     * the handler: 0 no newer version, 1 a newer one, 2 no answer.
     */
    protected void checkUpdate() {
        // Shows the spinner on the calling main thread before the worker starts, so
        // initProgressDialog must already have run.
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(getString(R.string.update_url)).openConnection();
                    // Connect and read each time out after 5 seconds. A timeout throws and becomes
                    // code 2.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
                        // The \A delimiter matches only at the start of input, so next() returns
                        // the whole body as one token. An empty body throws and also yields code
                        // 2.
                        updateInfo = new UpdataInfo(in.useDelimiter("\\A").next());
                    }
                    String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    // Compares the server version with the installed versionName: newer gives 1,
                    // anything else gives 0.
                    msg.what = updateInfo.isNewerThan(versionName) ? 1 : 0;
                } catch (Exception e) {
                    msg.what = 2;
                    e.printStackTrace();
                }
                // Exactly one message is posted per check, whether it succeeded or failed.
                messageHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Prefixes the installed versionName with the version label. If the package lookup throws, it
     * returns the fallback string instead.
     */
    public String getAppVersionText()
    {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            return getString(R.string.version_name) + versionName;

        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return getString(R.string.can_not_find_version_name);
    }

    /**
     * Accepts the file only if three things hold. The package manager must parse it as an archive
     * with at least one signature. Its package name must equal this app's. Its signature array
     * must equal the installed one element by element and in the same order. A failed lookup of
     * this app throws NameNotFoundException to the caller.
     */
    private boolean isSignedLikeThisApp(File file) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = getPackageManager();
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        PackageInfo ownInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        return getPackageName().equals(archiveInfo.packageName)
                && Arrays.equals(archiveInfo.signatures, ownInfo.signatures);
    }

    /**
     * Opens the system installer through a FileProvider content URI. The authority, the package
     * name plus .fileprovider, must match a provider declared for the app, or getUriForFile
     * throws. The read grant lets the installer open that URI.
     */
    protected void installApk(File file) {
        Intent intent = new Intent();
        // 执行动作
        intent.setAction(Intent.ACTION_VIEW);
        // 执行的数据类型
        intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    protected void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.banbenshengji));
        // checkUpdate sets updateInfo before it sends the message that opens this dialog.
        builder.setMessage(updateInfo.getDescription());
        // Confirming starts the download; the negative button only closes the dialog.
        builder.setPositiveButton(this.getString(R.string.popup_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDownload();
            }
        });
        builder.setNegativeButton(this.getString(R.string.popup_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        applyFlags(false);
        setupToolbar();
        RelativeLayout  autoSettingsLayout = (RelativeLayout) findViewById(R.id.tools_auto);
        autoSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, AutoSettingsActivity.class);
                startActivity(intent);
            }
        });

        RelativeLayout  connectTestLayout = (RelativeLayout) findViewById(R.id.tools_connect_auto);
        connectTestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, ConnectTestDeviceListActivity.class);
                startActivity(intent);
            }
        });

        TextView versonText = (TextView) findViewById(R.id.verson);
        versonText.setText(getAppVersionText());
        RelativeLayout updateApkLayout = (RelativeLayout) findViewById(R.id.tools_updateapk);
        // Built before the update listener is attached, since checkUpdate shows this spinner.
        initProgressDialog();
        updateApkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });

        TextView statementTv = (TextView) findViewById(R.id.tv_statement);
        // setFlags replaces all of the paint's flags with the underline flag alone, rather than
        // adding it.
        statementTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        statementTv.setOnClickListener(new ClickThrottleListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStatement();
            }
        }));

        // 显示备案号
        TextView caseNumberTv = (TextView) findViewById(R.id.tv_case_number);
        // The same record number appears in this label and, bare, in the long-click copy below, so
        // a change must be made in both places.
        String caseNumber = "ICP备案号：" + "粤ICP备17150827号-15A" + " >";
        caseNumberTv.setText(caseNumber);
        caseNumberTv.setOnClickListener(new ClickThrottleListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, ICPWebViewActivity.class);
                startActivity(intent);
            }
        }));

        // Returning true consumes the long press, so the click listener does not also open the ICP
        // page. Only the bare record number is copied, without the label and arrow.
        caseNumberTv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyToClipboard(AboutActivity.this, "粤ICP备17150827号-15A", "Label");
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in setupToolbar closes this screen, and the item still goes to the
        // superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
