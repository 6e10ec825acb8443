/*
 * Robolectric tests for the read-history and favourites screens, both of which open
 * ResourceInfoActivity when a row is tapped. Each test takes the Store from TestServer.setUp() to
 * seed the lists, reads the screen's public listView by reflection, checks the row count and
 * order, then clicks a row. History rows are inserted straight into the app's ReadHistory table.
 * Favourites are added through the server's /UserLove endpoint for a freshly registered user, and
 * the app's login fields must be set before that screen is built.
 */
package com.dortatro.cain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.dortatro.cain.activity.resource.ResourceInfoActivity;
import com.dortatro.cain.activity.user.LoginActivity;
import com.dortatro.cain.activity.user.UserHistoryActivity;
import com.dortatro.cain.activity.user.UserLoveActivity;

import app.comic.model.ResourceBean;
import server.Store;

/**
 * History and favourites: both screens open ResourceInfoActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountListsTest {

    /**
     * The application singleton; tests write its dbHelper database and its login fields directly
     * instead of going through the login screen.
     */
    private CainApplication app;
    private Store store;

    /**
     * Both fields are re-read after TestServer.setUp(), so each test works against the state that
     * setup prepared for it.
     */
    @Before
    public void setUp() {
        store = TestServer.setUp().store;
        app = CainApplication.getInstance();
    }

    /**
     * getField only finds public fields, inherited ones included; a missing or non-public field
     * throws and fails the test.
     */
    private static ListView list(Activity activity, String field) throws Exception {
        return (ListView) activity.getClass().getField(field).get(activity);
    }

    private static void assertOpensResource(Activity activity, ListView list, int position, int resourceId) {
        // The shadow calls the list's item click listener for that position, as a tap would.
        shadowOf(list).performItemClick(position);
        // getNextStartedActivity removes the intent it returns, so each click's intent is checked
        // once; with no started activity it returns null and the next line throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResourceInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Integer.valueOf(resourceId), ((ResourceBean) intent.getSerializableExtra("Data")).getId());
    }

    @Test
    public void historyListsReadHistoryNewestFirstAndOpensTheResource() throws Exception {
        // The rows go into the same database the screen reads, so they are already there when the
        // activity is built.
        SQLiteDatabase db = app.dbHelper.getWritableDatabase();
        // Resource 3 is inserted before 6, and row 0 is later expected to be 6, so the screen must
        // list the most recently inserted row first.
        for (int id : new int[]{3, 6}) {
            JSONObject r = store.resource(id);
            db.execSQL("insert into ReadHistory(Name,Alias,Author,ImgUrl,Description,Category,Year,Area,Id) values(?,?,?,?,?,?,?,?,?)",
                    new Object[]{r.getString("Name"), r.getString("Alias"), r.getString("Author"), store.url(r.getString("ImgUrl")),
                            r.getString("Description"), r.getString("Category"), r.getInt("Year"), r.getString("Area"), id});
        }
        // setup() runs the whole create-to-resume sequence, and the rows come from the local
        // table, so the list is read straight away without waiting.
        Activity activity = Robolectric.buildActivity(UserHistoryActivity.class).setup().get();
        ListView list = list(activity, "listView");
        // Both inserted rows are shown: 2 items.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(store.resource(6).getString("Name"), ((ResourceBean) list.getAdapter().getItem(0)).getName());
        assertOpensResource(activity, list, 0, 6);
    }

    @Test
    public void favouritesSendAGuestToLoginAndListTheUsersFavourites() throws Exception {
        // Only create() is run: with nobody logged in, onCreate itself shows the login toast,
        // starts LoginActivity and finishes the screen.
        Activity guest = Robolectric.buildActivity(UserLoveActivity.class).create().get();
        assertEquals("请先完成登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guest.isFinishing());

        // A newly registered user gives the favourites a user id on the server that no other test
        // touches.
        JSONObject user = AccountUserTest.newUser(store);
        // Query suffix that identifies the user on every /UserLove call.
        String who = "&id=" + user.getInt("Id") + "&name=" + user.getString("Name");
        for (int id : new int[]{2, 7}) {
            // Resource 2 is added before 7; row 0 is expected to be 7, so the latest favourite
            // comes first.
            AccountUserTest.get(TestServer.server().baseUrl() + "/UserLove?type=add&resourceId=" + id + who);
        }
        // These fields must be set before the activity is built, because its onCreate checks them.
        app.loggedIn = true;
        app.userId = user.getInt("Id");
        app.userName = user.getString("Name");
        ActivityController<UserLoveActivity> controller = Robolectric.buildActivity(UserLoveActivity.class).setup();
        Activity activity = controller.get();
        ListView list = list(activity, "listView");
        // The favourites come from the server asynchronously; the adapter stays null until the
        // reply is applied, so the test polls for it.
        TestServer.waitFor("favourites", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertOpensResource(activity, list, 0, 7);

        // back on the screen, the rows shown stay usable until the new reply replaces them
        ListAdapter shown = list.getAdapter();
        // Pausing and resuming makes the screen request its favourites again.
        controller.pause().resume();
        // A click made before the new reply arrives must still open resource 7 from the rows
        // already shown.
        assertOpensResource(activity, list, 0, 7);
        // Compares by identity: waits until a different adapter object is set, meaning the second
        // reply has landed.
        TestServer.waitFor("favourites again", () -> list.getAdapter() != shown);
        // The new reply replaces the rows instead of adding to them, so the count stays 2.
        assertEquals(2, list.getAdapter().getCount());
    }
}
