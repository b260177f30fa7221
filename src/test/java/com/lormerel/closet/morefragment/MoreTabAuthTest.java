/*
 * Tests the More tab in a fully set-up MainActivity as a user signs in and out. Signing in goes
 * through SignInActivity and the service screen it starts, and a favourite saved while signed out
 * must then appear in the remote store. Signing out goes through the toolbar's logout item and its
 * confirmation dialog. openMoreTab selects the bottom tab at index 4 and returns the view of the
 * fragment tagged with MoreFragment's simple name.
 */
package com.lormerel.closet.morefragment;

import static com.lormerel.closet.MiscSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.firebase.ui.auth.StandInSignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.data.RemoteData;
import com.lormerel.closet.database.FavoriteItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.Date;

/** The More tab's login button and logout item, in MainActivity as the app shows them. */
public class MoreTabAuthTest extends AppTestCase {

    private static View openMoreTab(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.bottom_tab_main);
        tabs.getTabAt(4).select();
        idle();
        // The fragment is looked up only after idle(), because the tab selection's fragment
        // transaction has not run before then.
        return main.getSupportFragmentManager().findFragmentByTag(MoreFragment.class.getSimpleName()).getView();
    }

    @Test
    public void loginButtonSignsInThroughStandInScreenAndMergesFavourites() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The favourite is stored locally while no user is signed in, with timestamp 1234 ms, so
        // the merge after sign-in has something to copy.
        FavoriteItem.insertItem("kept", new Date(1234));
        View more = openMoreTab(main);
        assertEquals(View.VISIBLE, more.findViewById(R.id.login_group).getVisibility());

        more.findViewById(R.id.login_button).performClick();
        // Sign-in takes two hops: the More tab starts SignInActivity for a result, and that
        // activity starts the service screen for a result.
        IntentForResult toSignIn = shadowOf(main).getNextStartedActivityForResult();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, toSignIn.intent).setup().get();
        IntentForResult toService = shadowOf(signIn).getNextStartedActivityForResult();
        StandInSignInActivity service = Robolectric.buildActivity(StandInSignInActivity.class, toService.intent).setup().get();
        ((EditText) service.findViewById(android.R.id.edit)).setText("Ann");
        service.findViewById(android.R.id.button1).performClick();
        assertTrue(service.isFinishing());
        // The service's result is fed back to SignInActivity, which must then finish with
        // RESULT_OK.
        shadowOf(signIn).receiveResult(toService.intent, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());

        // the merge's AsyncTask runs in place
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The signed-in result reaches MainActivity only here. The merge it starts is expected to
        // put the kept favourite's 1234 timestamp under u/<uid>/fav/kept/ts.
        shadowOf(main).receiveResult(toSignIn.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        idle();
        assertEquals(1234L, RemoteData.read("u/" + RemoteData.uid() + "/fav/kept/ts"));
        // After sign-in, the login group is hidden, the account group is shown and the toolbar
        // gains the logout item.
        assertEquals(View.GONE, more.findViewById(R.id.login_group).getVisibility());
        assertEquals(View.VISIBLE, more.findViewById(R.id.account_group).getVisibility());
        assertNotNull(((Toolbar) more.findViewById(R.id.more_toolbar)).getMenu().findItem(R.id.logout));
    }

    @Test
    public void logoutItemAsksThenSignsOut() {
        // The user is signed in before MainActivity is built, so the tab opens already showing the
        // account group.
        String ann = RemoteData.signIn("ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View more = openMoreTab(main);
        Toolbar toolbar = more.findViewById(R.id.more_toolbar);
        assertEquals(View.VISIBLE, more.findViewById(R.id.account_group).getVisibility());

        // performIdentifierAction returns true only if the logout item exists and handled the
        // call. The sign-out itself waits for the dialog's positive button.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.logout, 0));
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, more.findViewById(R.id.login_group).getVisibility());
        assertNull(toolbar.getMenu().findItem(R.id.logout));
        // The first FirebaseAnalytics log entry records the logout event.
        assertTrue(logged("FirebaseAnalytics", 0).startsWith("event Auth__Logout "));

        // the next user's card no longer follows the first user's document
        RemoteData.signIn("bob");
        // Bob is now signed in, and the first user's document is changed afterwards. The card's
        // name must stay empty, which shows no listener is still tied to that document.
        FirebaseFirestore.getInstance().collection("users").document(ann).set(Collections.singletonMap("name", "Ann"));
        idle();
        assertEquals("", text(more, R.id.account_display_name));
    }
}
