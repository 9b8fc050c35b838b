package com.pelrofen.camdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrofen.localTranslate.DictUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** J16: a product's details; a free one downloads (progress, resume), installs, translates and is deleted; a paid one goes to the purchase. */
@RunWith(RobolectricTestRunner.class)
public class DictDownloadTest {
	/**
	 * Product id; its zip is kept at temp/<id>.zip while downloading and unpacked into en_es/<id>
	 * under the dictionary folder.
	 */
	static final String EN_ES = "com.pelrofen.camdict.en.es.pelrofen.en.es";
	static final String PAID = "com.pelrofen.camdict.en.zhCN.linguapress.en.zhCN";
	private StandInServer server;
	/**
	 * Bound service handle, used to ask whether a product is still downloading.
	 */
	private DownLoadService.localBinder binder;

	@Before
	public void setUp() throws Exception {
		DictUtil.deleteFile(new File(DictUtil.DIR_DICT));
		DictListActivity.mInfoList = null;
		server = StandInServer.start(new File("stubs/server/files"));
		binder = bindDownloadService();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The system's part: binding DictInfoActivity to the real DownLoadService. */
	static DownLoadService.localBinder bindDownloadService() {
		Application app = RuntimeEnvironment.getApplication();
		DownLoadService s = Robolectric.buildService(DownLoadService.class).create().get();
		DownLoadService.localBinder b = (DownLoadService.localBinder) s.onBind(new Intent(app, DownLoadService.class));
		// Registering the binder makes a bindService call for that component connect to this
		// service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownLoadService.class), b);
		return b;
	}

	/** Opens the store, taps the product's row and opens the screen it starts. */
	static DictInfoActivity openProduct(String name) throws Exception {
		DictListActivity store = DictStoreTest.openStore(new Intent());
		LinearLayout groups = (LinearLayout) store.findViewById(R.id.dictListLayout);
		// The store's layout alternates a supplier title and its ListView, so the lists sit at odd
		// indexes; each row's child 1 is the product name.
		for (int i = 1; i < groups.getChildCount(); i += 2) {
			ListView list = (ListView) groups.getChildAt(i);
			for (int j = 0; j < list.getAdapter().getCount(); j++) {
				ViewGroup row = (ViewGroup) list.getAdapter().getView(j, null, list);
				if (((TextView) row.getChildAt(1)).getText().toString().equals(name))
					row.performClick();
			}
		}
		// The tap on the row starts DictInfoActivity; its intent is taken and the activity is
		// built from it.
		Intent next = shadowOf(store).getNextStartedActivity();
		DictInfoActivity a = Robolectric.buildActivity(DictInfoActivity.class, next).setup().get();
		// Runs work posted to the main thread during setup before the screen is inspected.
		ShadowLooper.idleMainLooper();
		return a;
	}

	static String button(DictInfoActivity a) {
		return ((Button) a.findViewById(R.id.btn_dictinfo_buy)).getText().toString();
	}

	/** Taps Download on the product's screen and waits until it is installed. */
	static void download(DictInfoActivity a) throws Exception {
		assertEquals("Download", button(a));
		a.findViewById(R.id.btn_dictinfo_buy).performClick();
		// The button reads Delete once the dictionary is installed; the wait gives up after about
		// five seconds.
		assertTrue(DictStoreTest.waitFor(() -> button(a).equals("Delete")));
	}

	/** Types the word on the main screen for the pair and returns the translation it shows. */
	static String translateOnMainScreen(String from, String to, String word) throws Exception {
		// the pair a user chose before (LanguageSetting.saveState), read again as in a new process
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("FROM", from)
				.putString("TO", to).putString("USER_CUSTOMED", "0,1,0,0,1,0,0,0,0,0,0,0,").commit();
		// Cleared so that the main screen reads the pair from the preferences again.
		LanguageSetting.mLanguages = null;
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		((EditText) main.findViewById(R.id.tansText)).setText(word);
		main.findViewById(R.id.translate).performClick();
		TextView out = (TextView) main.findViewById(R.id.resultText);
		String translating = main.getString(R.string.translating);
		// Translation finishes off the main thread; the wait ends once the result is neither empty
		// nor the translating placeholder.
		assertTrue(DictStoreTest.waitFor(() -> out.getText().length() > 0 && !out.getText().toString().equals(translating)));
		return out.getText().toString();
	}

	@Test
	public void freeProductDownloadsInstallsTranslatesAndIsDeleted() throws Exception {
		DictInfoActivity a = openProduct("Basic English-Spanish Dictionary");
		assertEquals("Basic English-Spanish Dictionary", ((TextView) a.findViewById(R.id.textView_dictname)).getText());
		ListView details = (ListView) a.findViewById(R.id.listview_dictinfo);
		View first = details.getAdapter().getView(0, null, details);
		// The first detail row shows label and value in two text views, joined here with a space.
		assertEquals("Entries 45", ((TextView) first.findViewById(R.id.listview_item_dictinfo_tv)).getText() + " "
				+ ((TextView) first.findViewById(R.id.listview_item_dictinfo_tv2)).getText());
		ImageView sample = (ImageView) details.getAdapter().getView(4, null, details).findViewById(R.id.imageView_sample);
		// The sample image in row 4 loads later, so it is waited for.
		assertTrue(DictStoreTest.waitFor(() -> sample.getDrawable() != null));

		download(a);
		assertEquals(100, ((ProgressBar) a.findViewById(R.id.progressBar_downLoad)).getProgress());
		// The progress text shows downloaded and total size in KB, such as 512KB/512KB.
		assertTrue(((TextView) a.findViewById(R.id.textview_process)).getText().toString().matches("\\d+KB/\\d+KB"));
		assertTrue(new File(DictUtil.DIR_DICT + "en_es/" + EN_ES + "/index").isFile());
		// Installation unpacks the zip and removes the temporary file.
		assertFalse(new File(DictUtil.DIR_DICT + "temp/" + EN_ES + ".zip").exists());
		assertTrue(DictStoreTest.shown(DictStoreTest.openStore(new Intent()))
				.contains("Basic English-Spanish Dictionary [dic_buy_done_icon]"));
		assertEquals("n. libro", translateOnMainScreen("en", "es", "book"));

		// Delete, confirmed
		a.findViewById(R.id.btn_dictinfo_buy).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Delete asks first; only the positive button removes the folder.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(DictStoreTest.waitFor(() -> !new File(DictUtil.DIR_DICT + "en_es/" + EN_ES).exists()));
		assertEquals("Download", button(a));
	}

	@Test
	public void cutOffDownloadResumesWhereItStopped() throws Exception {
		// the first part of the zip came down before the download was cut off
		byte[] zip = Files.readAllBytes(new File("stubs/server/files/resource.downloads.example/appdata/CamDictionary/Andr/v2/data/"
				+ EN_ES + ".zip").toPath());
		// Leaves the last 200 bytes of the zip still to be fetched.
		int part = zip.length - 200;
		File temp = new File(DictUtil.DIR_DICT + "temp/" + EN_ES + ".zip");
		temp.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(temp);
		out.write(Arrays.copyOf(zip, part));
		out.close();

		DictInfoActivity a = openProduct("Basic English-Spanish Dictionary");
		assertEquals("Continue download", button(a));
		a.findViewById(R.id.btn_dictinfo_buy).performClick();
		// Waits up to about five seconds for the download to end; the progress messages it posted
		// are still queued on the main thread.
		for (int i = 0; i < 100 && binder.isDownLoading(EN_ES); i++)
			Thread.sleep(50);
		// the first progress the screen shows starts from the part already there
		ProgressBar bar = (ProgressBar) a.findViewById(R.id.progressBar_downLoad);
		for (int i = 0; i < 20 && bar.getProgress() == 0; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// Integer percent of the part already on disk: a 10,200-byte zip with 10,000 bytes present
		// gives 98.
		assertEquals(100 * part / zip.length, bar.getProgress());
		assertTrue(DictStoreTest.waitFor(() -> button(a).equals("Delete")));
		assertTrue(new File(DictUtil.DIR_DICT + "en_es/" + EN_ES + "/index").isFile());
	}

	@Test
	public void downloadWholeButNotUnpackedInstallsOnContinue() throws Exception {
		// the app was closed after the whole zip came down, before it was unpacked
		File temp = new File(DictUtil.DIR_DICT + "temp/" + EN_ES + ".zip");
		temp.getParentFile().mkdirs();
		Files.copy(new File("stubs/server/files/resource.downloads.example/appdata/CamDictionary/Andr/v2/data/"
				+ EN_ES + ".zip").toPath(), temp.toPath());

		DictInfoActivity a = openProduct("Basic English-Spanish Dictionary");
		assertEquals("Continue download", button(a));
		a.findViewById(R.id.btn_dictinfo_buy).performClick();
		assertTrue(DictStoreTest.waitFor(() -> button(a).equals("Delete")));
		assertTrue(new File(DictUtil.DIR_DICT + "en_es/" + EN_ES + "/index").isFile());
		// Continuing with a whole zip skips the download and unpacks it, removing the temporary
		// file.
		assertFalse(temp.exists());
	}

	@Test
	public void downloadFailsWithTheServerDown() throws Exception {
		DictInfoActivity a = openProduct("Basic English-Spanish Dictionary");
		// Stopped after the screen opened, so only the download itself fails.
		server.stop();
		a.findViewById(R.id.btn_dictinfo_buy).performClick();
		// The buy button shows again once the failure is handled.
		assertTrue(DictStoreTest.waitFor(() -> a.findViewById(R.id.btn_dictinfo_buy).getVisibility() == View.VISIBLE));
		assertEquals(a.getString(R.string.a_download_hint_error), ShadowToast.getTextOfLatestToast());
		// Restarted so that the @After stop has a server to stop.
		server = StandInServer.start(new File("stubs/server/files"));
	}

	@Test
	public void paidProductGoesToThePurchaseAndDoesNotDownload() throws Exception {
		DictInfoActivity a = openProduct("Lingua Press English-Chinese Dictionary");
		assertEquals("Buy", button(a));
		a.findViewById(R.id.btn_dictinfo_buy).performClick();
		assertEquals(com.pelrofen.payment_dict.QueryLicenseActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Neither a running download, a temporary zip nor an installed folder exists for the paid
		// product.
		assertFalse(binder.isDownLoading(PAID));
		assertFalse(new File(DictUtil.DIR_DICT + "temp/" + PAID + ".zip").exists());
		assertFalse(new File(DictUtil.DIR_DICT + "en_zh-CN/" + PAID).exists());
	}
}
