/*
 * Drives AboutActivity: the version label, rows that start other activities, the statement and ICP
 * web pages, copying the record number, and the update check and package download. The update
 * tests run against an UpdateServer answering at R.string.update_url. @Before builds a fresh,
 * set-up activity for every test. Work the screen does on its own threads is waited out with
 * settle(), which joins those threads and then drains the main looper, so the dialogs and toasts
 * they post have run before any assertion.
 */
package com.veldelio.multibeacon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import host.HostRule;
import host.UpdateServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/** The About screen's jobs, with the update server stand-in at R.string.update_url. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private AboutActivity about;

    @Before
    public void open() {
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private View view(int id) {
        return about.findViewById(id);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls see successive
     * starts in order.
     */
    private String startedClass() {
        return shadowOf(about).getNextStartedActivity().getComponent().getClassName();
    }

    /** Lets the screen's worker threads (update check, download) end, then runs what they posted. */
    private void settle() throws InterruptedException {
        HostRule.joinAppThreads();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Serves the JSON shape UpdataInfo parses at the update URL; pkgUrl can be a value returned by
     * an earlier server.put.
     */
    private String serveInfo(UpdateServer server, String version, String pkgUrl, String description) {
        String json = "{\"version\":\"" + version + "\",\"url\":\"" + pkgUrl + "\",\"description\":\"" + description + "\"}";
        return server.put(about.getString(R.string.update_url), json.getBytes());
    }

    @Test
    public void showsTheAppVersion() {
        // The label is the version_name string followed directly by the app version, 1.0.
        assertEquals(about.getString(R.string.version_name) + "1.0", ((TextView) view(R.id.verson)).getText().toString());
    }

    @Test
    public void toolRowsOpenTheirScreens() {
        view(R.id.tools_auto).performClick();
        assertEquals(AutoSettingsActivity.class.getName(), startedClass());
        view(R.id.tools_connect_auto).performClick();
        assertEquals(ConnectTestDeviceListActivity.class.getName(), startedClass());
    }

    @Test
    public void statementLinkOpensTheStatementPage() {
        view(R.id.tv_statement).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        // The started intent is handed to a new WebViewActivity, which must load statement_url.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.wv_html);
        assertEquals(page.getString(R.string.statement_url), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void icpLineOpensItsPageAndLongPressCopiesTheNumber() {
        TextView line = (TextView) view(R.id.tv_case_number);
        line.performClick();
        ICPWebViewActivity page = Robolectric.buildActivity(ICPWebViewActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.wv_html);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://beian.miit.gov.cn/", shadow.getLastLoadedUrl());
        // A received page title becomes the toolbar title.
        shadow.getWebChromeClient().onReceivedTitle(web, "Record page");
        assertEquals("Record page", ((Toolbar) page.findViewById(R.id.detil_toolbar)).getTitle().toString());
        shadow.pushEntryToHistory("http://beian.miit.gov.cn/");
        shadow.pushEntryToHistory("http://beian.miit.gov.cn/next");
        // With history behind it, back goes back in the web view and keeps the page open; the next
        // back finishes it.
        page.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());

        line.performLongClick();
        // The long press copies the number and shows a toast, which are read after the looper is
        // drained.
        shadowOf(getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("粤ICP备17150827号-15A", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("文本已复制到粘贴板", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateCheckAnswersUnreachableSameAndNewer() throws Exception {
        View row = view(R.id.tools_updateapk);
        row.performClick();
        // With no server listening, a progress dialog shows during the check, closes once the
        // worker ends, and the getservicefail toast follows.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(about.getString(R.string.getservicefail), ShadowToast.getTextOfLatestToast());

        try (UpdateServer server = new UpdateServer(about.getString(R.string.update_url))) {
            // Version 1.0 equals the app's version, so the zuixinbanben toast appears and no
            // update dialog opens.
            serveInfo(server, "1.0", "", "");
            row.performClick();
            settle();
            assertEquals(about.getString(R.string.zuixinbanben), ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

            // 1.0.1 is newer than 1.0, so the alert opens with the served description as its
            // message.
            serveInfo(server, "1.0.1", "", "Fixes");
            row.performClick();
            settle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Fixes", shadowOf(dialog).getMessage().toString());
        }
    }

    @Test
    public void downloadThatFailsItsCheckIsReportedAndDeleted() throws Exception {
        byte[] pkg = new byte[20000];
        try (UpdateServer server = new UpdateServer(about.getString(R.string.update_url))) {
            // Two rounds: a path registered with no body, then a real 20000-byte package; both
            // must end with the progress dialog closed and the downloadfail toast.
            for (String served : new String[] {server.put("/missing.apk", null), server.put("/update.apk", pkg)}) {
                serveInfo(server, "2.0", served, "New");
                // Resetting toasts makes the assertion see only this round's toast.
                ShadowToast.reset();
                view(R.id.tools_updateapk).performClick();
                settle();
                // The positive button of the update alert starts the download.
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(getMainLooper()).idle();
                ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
                settle();
                assertFalse(bar.isShowing());
                assertEquals(about.getString(R.string.downloadfail), ShadowToast.getTextOfLatestToast());
            }
            ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
            // In the last round the whole 20000 bytes arrived, max and progress both 20000, so the
            // failure came from the check after the transfer.
            assertEquals(pkg.length, bar.getMax());
            assertEquals(pkg.length, bar.getProgress());
        }
        File file = new File(about.getFilesDir(), "update.apk");
        // The package that failed its check was deleted from the files directory.
        assertFalse(file.exists());
        // a package that passes is installed through the FileProvider, readable by the installer
        about.installApk(file);
        Intent install = shadowOf(about).getNextStartedActivity();
        // The package is handed over as a content URI under the app's fileprovider authority, not
        // as a file path.
        assertEquals("content://com.veldelio.multibeacon.fileprovider/files/update.apk", install.getData().toString());
        // The read grant lets the installer open that URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
