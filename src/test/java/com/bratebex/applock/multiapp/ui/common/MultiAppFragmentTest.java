/*
 * Tests the multi-app grid on MainActivity's first tab, which lists apps installed in a
 * VirtualCore engine for several virtual users. Helpers register fake device apps with the shadow
 * package manager, clone them into the engine, open MainActivity and poll the grid adapter's item
 * list. That list is loaded away from the main thread and replaced by a new list on each reload.
 * The tests drive cells by click, by long-press menu or by feeding activity results back. They
 * then check the grid items, the engine's users, stored install times, payment screens, dialogs,
 * and the intents and broadcasts that were sent.
 */
package com.bratebex.applock.multiapp.ui.common;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bratebex.applock.R;
import com.bratebex.applock.main.ui.activity.MainActivity;
import com.bratebex.applock.main.ui.activity.SmartFragmentActivity;
import com.bratebex.applock.main.ui.fragment.PayDetailFragment;
import com.bratebex.applock.multiapp.data.model.AddPlaceholderItem;
import com.bratebex.applock.multiapp.data.model.AppCloneItem;
import com.bratebex.applock.multiapp.data.model.AppInfoLite;
import com.bratebex.applock.multiapp.data.model.AppItem;
import com.bratebex.applock.multiapp.data.model.AppModel;
import com.bratebex.applock.multiapp.ui.activty.LoadingActivity;
import com.bratebex.applock.preference.PreferenceHelper;
import com.bratebex.applock.virtualapp.widgets.LauncherIconView;
import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.os.VUserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

import billing.PayAgent;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MultiAppFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openGrid, which every test that reads the grid must call first.
     */
    private MainActivity activity;

    /**
     * Registers an enabled package with a label and an apk path of /data/app/<pkg>.apk, the same
     * path clone installs from. It also adds a <pkg>.Main activity with a MAIN/LAUNCHER filter, so
     * launcher queries find the app.
     */
    private void deviceApp(String pkg, String label) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.sourceDir = ai.publicSourceDir = "/data/app/" + pkg + ".apk";
        ai.enabled = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        spm.installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, filter);
    }

    /** A device app cloned in the engine for the given users. */
    private void clone(String pkg, String label, int... users) {
        deviceApp(pkg, label);
        // The app is first installed for user 0 from the device apk, then added for each listed
        // user.
        VirtualCore.get().installPackage("/data/app/" + pkg + ".apk", 0);
        for (int u : users) {
            // createUser is called until id u exists, so any ids the engine assigns before u are
            // created along the way. For example, cloning for user 2 on a fresh engine also
            // creates user 1.
            while (VUserManager.get().getUserInfo(u) == null) {
                VUserManager.get().createUser("u", 2);
            }
            VirtualCore.get().installPackageAsUser(u, pkg);
        }
    }

    /**
     * Polls up to 500 times. Each pass runs pending main-looper tasks and sleeps 10 ms, giving
     * background work about five seconds to post its results. Interrupts are ignored, and the
     * final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier cond) {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        assertTrue(cond.getAsBoolean());
    }

    private SmartFragmentActivity host(Intent intent) {
        return Robolectric.buildActivity(SmartFragmentActivity.class, intent).setup().get();
    }

    /**
     * Returns once the adapter has an item list, meaning the first background load has arrived.
     */
    private void openGrid() {
        // MainActivity opens on its Multi tab.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> items() != null);
    }

    private AppGridAdapter adapter() {
        return (AppGridAdapter) ((RecyclerView) activity.findViewById(R.id.home_launcher)).getAdapter();
    }

    /**
     * Returns the adapter's current list object. reshow relies on its identity to notice a reload.
     */
    private List<AppItem> items() {
        return adapter().getItems();
    }

    /** Shows the tab again and waits for the grid's reload. */
    private void reshow() {
        // The new list is detected by reference, not by equals, so this works only because each
        // reload installs a new list object.
        List<AppItem> old = items();
        ((MultiAppFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onShow();
        waitFor(() -> items() != old);
    }

    private View cell(int i) {
        // Pending main-looper work runs first, so the recycler has bound the position. The
        // position must also be laid out, or the view holder is null.
        shadowOf(getMainLooper()).idle();
        return ((RecyclerView) activity.findViewById(R.id.home_launcher)).findViewHolderForAdapterPosition(i).itemView;
    }

    private String name(int i) {
        return ((TextView) cell(i).findViewById(R.id.item_app_name)).getText().toString();
    }

    /** Long-presses cell i and picks menu item id in the popup menu. */
    private void menu(int i, int id) throws Exception {
        // The long press opens a popup menu in its own window. That window is found through
        // WindowManagerGlobal's private list of root views, taking the last one added. Its
        // ListView is searched depth first, and every entry whose MenuItem id matches is clicked.
        cell(i).performLongClick();
        shadowOf(getMainLooper()).idle();
        java.lang.reflect.Field f = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("mViews");
        f.setAccessible(true);
        List<?> views = (List<?>) f.get(Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null));
        ListView list = findList((View) views.get(views.size() - 1));
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(p)).getItemId() == id) {
                list.performItemClick(null, p, p);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns the first ListView found depth first, or null if the tree has none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    private AlertDialog answer(String text) {
        // Takes the newest dialog as an AlertDialog. A non-null text is typed into its name field,
        // while null only confirms. The positive button is then pressed and the main looper idled,
        // so the dialog's effects are in place when this returns.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.name)).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void emptyGridShowsNineAddCells() {
        // With nothing cloned, the grid is padded with nine Add cells.
        openGrid();
        assertEquals(9, items().size());
        for (AppItem item : items()) {
            assertTrue(item instanceof AddPlaceholderItem);
        }
        assertEquals("Add", name(8));
    }

    @Test
    public void clonesShowIconAndNameFilledToNineInColourOrder() {
        // Alpha is installed for users 0 and 1, and Beta only for user 0. This gives items for
        // Alpha, the Alpha clone and Beta, followed by six Add cells.
        clone("com.example.a", "Alpha", 1);
        clone("com.example.b", "Beta");
        openGrid();
        assertEquals(9, items().size());
        assertEquals("Alpha", name(0));
        assertEquals("Alpha", name(1));
        assertTrue(items().get(1) instanceof AppCloneItem);
        assertEquals("Beta", name(2));
        assertNotNull(((LauncherIconView) cell(2).findViewById(R.id.item_app_icon)).getDrawable());
        assertTrue(items().get(3) instanceof AddPlaceholderItem);
        // The string is read in threes, and each group shifts the colour order by one. Cell 3 gets
        // colour B and cell 6 gets colour C.
        int[] order = {R.color.desktopColorA, R.color.desktopColorB, R.color.desktopColorC};
        String rows = "012120201";
        for (int i = 0; i < 9; i++) {
            int expected = app.getResources().getColor(order[rows.charAt(i) - '0']);
            assertEquals(expected, ((ColorDrawable) cell(i).getBackground()).getColor());
        }
    }

    @Test
    public void moreThanNineClonesGetNoAddCell() {
        // User 0 plus users 1 to 9 give ten items. Padding adds Add cells only to fill up to nine,
        // so none appears here.
        clone("com.example.a", "Alpha", 1, 2, 3, 4, 5, 6, 7, 8, 9);
        openGrid();
        assertEquals(10, items().size());
        for (AppItem item : items()) {
            assertFalse(item instanceof AddPlaceholderItem);
        }
    }

    /** Waits for the install dialog's done panel. */
    private Dialog installed() {
        // The newest dialog must be the install progress dialog. The wait ends when its done panel
        // becomes visible.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InstallProgressDialog);
        waitFor(() -> dialog.findViewById(R.id.install_done).getVisibility() == View.VISIBLE);
        return dialog;
    }

    @Test
    public void pickAddsCloneThenSecondCloneAndOpens() throws Exception {
        deviceApp("com.example.p", "Pear");
        deviceApp("com.example.q", "Quince");
        openGrid();
        // Cell 4 is an Add cell on the empty grid. Tapping it starts the AppListFragment picker.
        cell(4).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(AppListFragment.class.getName(), pick.getStringExtra("extra_fragment_class_name"));
        SmartFragmentActivity picker = host(pick);
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        // The picker loads its list asynchronously. Both device apps appear, with Pear first.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Pear", ((com.bratebex.applock.multiapp.data.model.AppEntry) list.getAdapter().getItem(0)).label);
        // Picking an entry finishes the picker. Its result intent is fed back to the grid below,
        // once for each clone.
        list.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();

        // The observer records whether any item-range change is reported off the main thread. A
        // one-element array lets the anonymous class write the flag.
        boolean[] offMain = {false};
        adapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                offMain[0] |= !getMainLooper().isCurrentThread();
            }
        });
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        // One main-looper task at a time, so the grid's reload after the install can't replace it.
        for (int i = 0; i < 500 && !(items().get(0) instanceof AppModel); i++) {
            shadowOf(getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        assertFalse(offMain[0]);
        // The first item is an AppModel still loading. A holder bound at position 0 must show 40
        // on the icon's progress.
        AppModel model = (AppModel) items().get(0);
        assertTrue(model.isLoading());
        AppGridAdapter.AppViewHolder holder = adapter().createHolder(null, 0);
        adapter().bindHolder(holder, 0);
        assertEquals(40, ((LauncherIconView) holder.itemView.findViewById(R.id.item_app_icon)).getProgress());
        Dialog first = installed();
        // After a successful install the message view is not shown.
        assertFalse(first.findViewById(R.id.message).isShown());
        // When the install completes, the loading model is replaced and the icon shows 100.
        waitFor(() -> items().get(0) != model);
        assertEquals(100, ((LauncherIconView) cell(0).findViewById(R.id.item_app_icon)).getProgress());
        first.findViewById(R.id.btn_done).performClick();
        assertFalse(first.isShowing());

        // Feeding the same result again adds a second clone. User 1 is created for it, and it sits
        // at position 1 with userId 1.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        Dialog second = installed();
        waitFor(() -> items().get(1) instanceof AppCloneItem);
        assertEquals(1, ((AppCloneItem) items().get(1)).userId);
        assertNotNull(VUserManager.get().getUserInfo(1));
        assertEquals("Pear", name(1));
        // The done dialog's open button launches the new clone through LoadingActivity for its
        // user.
        second.findViewById(R.id.btn_open).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("extra_user_id", -1));
    }

    @Test
    public void tappingCloneInTrialLaunchesItForItsUser() {
        clone("com.example.a", "Alpha", 1);
        openGrid();
        // Cell 1 is Alpha's clone for user 1. With no stored install time, tapping it starts
        // LoadingActivity directly.
        cell(1).performClick();
        Intent loading = shadowOf(app).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        LoadingActivity screen = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        assertEquals("Alpha", ((TextView) screen.findViewById(R.id.loading_name)).getText().toString());
        // After idling, LoadingActivity starts the clone's launcher activity with the engine's
        // user-id extra set to 1, then finishes.
        shadowOf(getMainLooper()).idle();
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.a.Main", launched.getComponent().getClassName());
        assertEquals(1, launched.getIntExtra(VirtualCore.EXTRA_USER_ID, -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void renameRefusesEmptyNameAndKeepsNewNameAfterReshow() throws Exception {
        clone("com.example.a", "Alpha", 1);
        openGrid();
        // An empty name shows a toast and changes nothing. A valid name renames only the clone at
        // position 1.
        menu(1, R.id.change_name);
        answer("");
        assertEquals(app.getString(R.string.multi_app_name_is_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("Alpha", name(1));
        menu(1, R.id.change_name);
        answer("Work");
        assertEquals("Work", name(1));
        // The new name survives a reload, while the user-0 entry keeps the app label. So the name
        // is stored per item, outside the grid list.
        reshow();
        assertEquals("Work", name(1));
        assertEquals("Alpha", name(0));
    }

    /** Stores an install time, as an earlier install did. */
    private void installedAt(AppItem item, long time) {
        // The key is "multi_install_time_" plus AppModel.keyOf(item). A time TRIAL_PERIOD ago
        // makes that item's trial count as ended.
        PreferenceHelper.putLong(app, "multi_install_time_" + AppModel.keyOf(item), time);
    }

    @Test
    public void deleteRemovesCloneFromGridAndEngineAndAddingAgainKeepsItsTrial() throws Exception {
        clone("com.example.a", "Alpha", 1);
        openGrid();
        AppItem clone = items().get(1);
        installedAt(clone, System.currentTimeMillis() - AppModel.TRIAL_PERIOD);
        // Confirming delete removes the item object and uninstalls the package for user 1 only.
        // The user-0 install stays.
        menu(1, R.id.delete_app);
        answer(null);
        assertFalse(items().contains(clone));
        assertFalse(VirtualCore.get().isAppInstalledAsUser(1, "com.example.a"));
        assertTrue(VirtualCore.get().isAppInstalledAsUser(0, "com.example.a"));
        reshow();
        assertTrue(items().get(1) instanceof AddPlaceholderItem);

        // Adding the same package again reuses user 1, the first unused id, so the new clone has
        // the same key and the install time stored above.
        activity.findViewById(R.id.btn_add).performClick();
        shadowOf(activity).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("extra_data", new AppInfoLite("com.example.a", "/data/app/com.example.a.apk", true)));
        installed().dismiss();
        waitFor(() -> items().get(1) instanceof AppCloneItem);
        // With the trial still ended, tapping the new clone starts nothing and shows an
        // AlertDialog instead.
        cell(1).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void paidPartsStayBehindPayment() throws Exception {
        clone("com.example.a", "Alpha", 1);
        openGrid();
        // On an unpaid clone, creating a shortcut leads, after confirmation, to the pay screen
        // showing the app name and a price of 19.9.
        menu(1, R.id.create_shortcut);
        answer(null);
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals(PayDetailFragment.class.getName(), pay.getStringExtra("extra_fragment_class_name"));
        SmartFragmentActivity payScreen = host(pay);
        assertEquals("Alpha", text(payScreen, R.id.pay_app_name));
        assertEquals("Price: 19.9", text(payScreen, R.id.pay_price));
        // Without a paid answer from PayAgent, paying shows "Not paid", leaves the screen open and
        // leaves the item unpaid.
        payScreen.findViewById(R.id.btn_pay).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Not paid", ShadowToast.getTextOfLatestToast());
        assertFalse(payScreen.isFinishing());
        assertFalse(items().get(1).isPaid());

        // Once the trial has ended, a tap shows an offer naming the price instead of launching the
        // app.
        installedAt(items().get(1), System.currentTimeMillis() - AppModel.TRIAL_PERIOD);
        cell(1).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().contains("19.9"));
        answer(null);
        pay = shadowOf(app).getNextStartedActivity();
        payScreen = host(pay);
        // PayAgent is set to answer paid, so this pay click finishes the screen with RESULT_OK and
        // an "extra_app_pos" of 1.
        PayAgent.answerPaidFor(app);
        payScreen.findViewById(R.id.btn_pay).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(payScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payScreen).getResultCode());
        Intent paid = shadowOf(payScreen).getResultIntent();
        assertEquals(1, paid.getIntExtra("extra_app_pos", -1));
        // Returning that result to MainActivity launches the paid clone for user 1.
        shadowOf(activity).receiveResult(pay, Activity.RESULT_OK, paid);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("extra_user_id", -1));

        // After a reload only the clone at position 1 is paid, so payment is kept per item.
        reshow();
        assertTrue(items().get(1).isPaid());
        assertFalse(items().get(0).isPaid());
        // Now paid, the shortcut is created directly under the typed name. The first broadcast
        // carries a target intent with the engine's user-id extra set to 1.
        menu(1, R.id.create_shortcut);
        answer("Mine");
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(VirtualCore.ACTION_INSTALL_SHORTCUT, shortcut.getAction());
        assertEquals("Mine", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(1, target.getIntExtra(VirtualCore.EXTRA_USER_ID, -1));
    }

    private int[] users(String pkg) {
        // The installed-user ids the engine reports for the package.
        return VirtualCore.get().getInstalledAppInfo(pkg, 0).getInstalledUsers();
    }

    @Test
    public void addingAgainTakesFirstUnusedUserIdCreatingMissingUser() {
        // Cloning for user 2 leaves the package installed for users 0 and 2, and user 1 exists
        // from the creation loop.
        clone("com.example.r", "Rose", 2);
        openGrid();
        activity.findViewById(R.id.btn_add).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        Intent result = new Intent().putExtra("extra_data",
                new AppInfoLite("com.example.r", "/data/app/com.example.r.apk", true));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        // The first add fills id 1, the lowest unused one, so no user 3 exists yet.
        installed();
        assertArrayEquals(new int[]{0, 1, 2}, users("com.example.r"));
        assertNull(VUserManager.get().getUserInfo(3));
        // The next add takes id 3 and must create that user first.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        waitFor(() -> users("com.example.r").length == 4);
        assertArrayEquals(new int[]{0, 1, 2, 3}, users("com.example.r"));
        assertNotNull(VUserManager.get().getUserInfo(3));
    }

    @Test
    public void trialEndsAFixedPeriodAfterTheStoredInstallTimeOfEachUser() {
        clone("com.example.a", "Alpha", 1);
        openGrid();
        AppItem owner = items().get(0);
        // With no stored install time the trial has not ended.
        assertFalse(owner.isTrialEnded());
        long now = System.currentTimeMillis();
        // One minute inside the period the trial is still running. Exactly TRIAL_PERIOD before
        // now, read before the call, it has ended.
        installedAt(owner, now - AppModel.TRIAL_PERIOD + 60000);
        assertFalse(owner.isTrialEnded());
        installedAt(owner, now - AppModel.TRIAL_PERIOD);
        assertTrue(owner.isTrialEnded());
        // The clone at position 1 has its own key, so the owner's stored time does not end its
        // trial.
        assertFalse(items().get(1).isTrialEnded());
        reshow();
        // The items rebuilt by the reload still show the ended trial, because the state is read
        // from preferences rather than held in the item.
        assertTrue(items().get(0).isTrialEnded());
    }
}
