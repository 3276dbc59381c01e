/*
 * Runs NSService against the backend and checks the static fields it sets, succConnect and url,
 * and how the settings tab's update-check item reacts to them. url becomes "newest" when the app's
 * version matches the backend's and the download address when it does not. When the backend cannot
 * be reached, url becomes null and a toast warns. These fields are static and outlive a test, so
 * each test sets them first, and tearDown stops the service and restores the backend's version.
 */
package com.obririo.thxieforandroid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import backend.BackendServer;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.main.HomePageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The background check sets the connection flag and update address; settings' update check reads them. */
@RunWith(RobolectricTestRunner.class)
public class NSServiceTest {

	private BackendServer backend;
	/**
	 * Kept so tearDown can destroy whatever service a test started.
	 */
	private ServiceController<NSService> service;

	@Before
	public void setUp() {
		backend = TestSupport.reset();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		// The backend's reset leaves the current version as it is, so a test that changes it must
		// have it put back here.
		TestSupport.backend().setCurrentVersion("1.0");
	}

	/**
	 * Opens the home screen on its settings tab and returns the update-check item.
	 */
	private static View updateCheckItem() {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.setTabSelection(home.getString(R.string.setting_fg));
		// Runs pending main-thread work so the settings views exist before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		return home.findViewById(R.id.item_update_check);
	}

	/**
	 * Compares the latest dialog before and after the click, so a dialog left from an earlier
	 * check is not read by mistake.
	 */
	private static String dialogAfterClick(View item) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		item.performClick();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, shown);
		return shadowOf(shown).getMessage().toString();
	}

	@Test
	public void backendUpGivesNewestThenDownloadAddress() {
		// Cleared first, so the wait shows that this run of the service set it.
		NSService.succConnect = false;
		service = Robolectric.buildService(NSService.class).create().startCommand(0, 1);
		TestSupport.waitFor(() -> NSService.succConnect && "newest".equals(NSService.url));
		View updateCheck = updateCheckItem();
		assertEquals("当前已经是最新版本", dialogAfterClick(updateCheck));

		// The backend compares versions as exact strings, so "2.0" differs from the app's and the
		// reply becomes base address + "download/thx.apk". The wait shows that the running service
		// picks this up without a restart.
		backend.setCurrentVersion("2.0");
		TestSupport.waitFor(() -> !"newest".equals(NSService.url));
		assertEquals(backend.baseUrl() + "download/thx.apk", NSService.url);
		assertEquals("发现新版本，是否下载？", dialogAfterClick(updateCheck));
	}

	@Test
	public void backendDownFallsBackAndWarns() {
		// Preset to "newest" so the null asserted below proves that the failed check cleared it.
		NSService.url = "newest";
		NSService.isShowNoNet = true;
		TestSupport.whileBackendDown(() -> {
			service = Robolectric.buildService(NSService.class).create().startCommand(0, 1);
			TestSupport.waitFor(() -> "网络不给力，请检查网络设置！".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(NSService.succConnect);
			assertNull(NSService.url);
			// With no connection the update check shows a toast instead of a dialog.
			updateCheckItem().performClick();
			assertEquals("网络不给力……", ShadowToast.getTextOfLatestToast());
		});
	}
}
