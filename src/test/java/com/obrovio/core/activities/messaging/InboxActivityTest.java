package com.obrovio.core.activities.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.MessagingManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.data.services.messages.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import backoffice.BackOfficeServer;
import backoffice.TestBackOffice;

/**
 * Inbox screen tests against a local back-office server started and stopped for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxActivityTest {

    private static final String OLD_DATE = "15/03/2024 09:30:00";

    private BackOfficeServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackOffice.start();
        // Messages are downloaded under this session token.
        Global._Token = ServiceManager.getToken();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Odd numbers get category 2 in blue, even ones category 1 in red; for example, 25 gives
     * category 2 and "0000FF".
     */
    private void addMessage(int number, String timestamp) {
        JsonObject message = new JsonObject();
        message.addProperty("IdCategory", number % 2 + 1);
        message.addProperty("CategoryName", "Categoría " + (number % 2 + 1));
        message.addProperty("CategoryColor", number % 2 == 0 ? "FF0000" : "0000FF");
        message.addProperty("Sender", "Remitente " + number);
        message.addProperty("Subject", "Asunto " + number);
        message.addProperty("Timestamp", timestamp);
        server.addInboxMessage(message);
    }

    /**
     * Five 50 ms steps let chained posts and short delays run, which idle() alone would leave
     * pending.
     */
    private static void settle() {
        for (int i = 0; i < 5; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static View row(RecyclerView recycler, int position) {
        // Throws NullPointerException when the row is not laid out, so callers scroll or wait
        // first.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int textColor(View row) {
        return ((TextView) row.findViewById(R.id.text_source)).getCurrentTextColor();
    }

    // Stored messages listed newest first a page at a time; refresh, open, delete.
    @Test
    public void inboxListsRefreshesLoadsMoreAndDeletes() throws Exception {
        // Same pattern as the server timestamps, so message 25 counts as today.
        String now = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        for (int i = 1; i <= 24; i++)
            addMessage(i, OLD_DATE);
        addMessage(25, now);
        MessagingManager.downloadAndInsertNewerInboxMessages();

        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        settle();
        RecyclerView recycler = activity.findViewById(R.id.recycler_inbox);
        // Only the first page is listed, plus a footer row.
        assertEquals(InboxActivity.PAGE_SIZE + 1, recycler.getAdapter().getItemCount());

        // The mask is "date time": today's messages show only the time part, older ones only the
        // date part.
        String[] mask = LanguageManager.getDateTimeMask().split(" ");
        View first = row(recycler, 0);
        assertEquals("Remitente 25", text(first, R.id.text_source));
        assertEquals("Asunto 25", text(first, R.id.text_subject));
        assertEquals(new SimpleDateFormat(mask[1]).format(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(now)),
                text(first, R.id.text_date));
        // Messages not yet opened show the sender in black; opened ones turn grey.
        assertEquals(0xFF000000, textColor(first));
        assertEquals(Color.parseColor("#0000FF"), ((ColorDrawable) first.findViewById(R.id.view_category).getBackground()).getColor());
        View second = row(recycler, 1);
        assertEquals(new SimpleDateFormat(mask[0]).format(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(OLD_DATE)),
                text(second, R.id.text_date));
        assertEquals(Color.parseColor("#FF0000"), ((ColorDrawable) second.findViewById(R.id.view_category).getBackground()).getColor());

        // The footer, once in view, loads the last page.
        recycler.scrollToPosition(InboxActivity.PAGE_SIZE);
        settle();
        // With the last page loaded, all 25 messages are listed and the footer is gone.
        assertEquals(25, recycler.getAdapter().getItemCount());

        addMessage(26, now);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.layout_swipe_refresh);
        // The swipe gesture is not simulated, so the listener is read from the library's private
        // field; a rename there breaks this test.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(swipe, "mListener");
        swipe.setRefreshing(true);
        refresh.onRefresh();
        // The refresh downloads on another thread, so real time has to pass between looper steps:
        // up to 100 rounds of 20 ms.
        for (int i = 0; i < 100 && (recycler.findViewHolderForAdapterPosition(0) == null
                || !"Remitente 26".equals(text(row(recycler, 0), R.id.text_source))); i++) {
            Thread.sleep(20);
            settle();
        }
        assertEquals("Remitente 26", text(row(recycler, 0), R.id.text_source));
        assertFalse(swipe.isRefreshing());
        // A refresh resets the list to its first page, so 26 messages again give PAGE_SIZE + 1
        // rows.
        assertEquals(InboxActivity.PAGE_SIZE + 1, recycler.getAdapter().getItemCount());

        // A tapped message is shown and marked downloaded; the dialog deletes it.
        row(recycler, 0).performClick();
        settle();
        assertEquals(0xFF616161, textColor(row(recycler, 0)));
        Message stored = Global.getDatabaseManager().getMessage(26);
        assertTrue(stored.isDownloaded());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Remitente 26", shadowOf(dialog).getTitle().toString());
        // The negative button is the one that deletes.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // The footer stays: one page less the deleted message, plus the footer, gives PAGE_SIZE
        // rows.
        assertEquals(InboxActivity.PAGE_SIZE, recycler.getAdapter().getItemCount());
        assertEquals("Remitente 25", text(row(recycler, 0), R.id.text_source));
        assertEquals(null, Global.getDatabaseManager().getMessage(26));
    }

    // The footer is shown while there is more to load; deleting the last message then shows the
    // empty text.
    @Test
    public void deletingTheLastMessageBeforeTheFooterShowsTheEmptyText() {
        ActivityController<InboxActivity> controller = Robolectric.buildActivity(InboxActivity.class).create();
        InboxActivity activity = controller.get();
        InboxFragment fragment = activity.mFragment;
        // Cleared before the screen starts, so showing the footer loads nothing and the list holds
        // only what setItems gives.
        fragment.setOnLoadMoreClickListener(null);
        controller.start().postCreate(null).resume().visible();
        settle();
        RecyclerView recycler = activity.findViewById(R.id.recycler_inbox);

        fragment.setItems(new MessageWithCategoryItem[]{
                new MessageWithCategoryItem(new Message(1, 1, "A", "B", OLD_DATE, false), "00FF00")}, true);
        assertEquals(2, recycler.getAdapter().getItemCount());

        // Deleting the only message shows the empty text even though the footer row was still
        // there.
        fragment.deleteItem(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_emptylist).getVisibility());
        assertEquals(View.GONE, recycler.getVisibility());
    }
}
