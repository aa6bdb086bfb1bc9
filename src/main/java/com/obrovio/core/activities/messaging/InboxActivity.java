package com.obrovio.core.activities.messaging;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.MessagingManager;

import java.util.Arrays;

/**
 * The inbox screen: hosts InboxFragment with the stored messages, newest first, a page at a time.
 * Refresh downloads the newer messages; a tapped message is shown, marked downloaded, and may be
 * deleted. Opened by the "open messaging" notification.
 */
public class InboxActivity extends AppCompatActivity {

    /**
     * One extra row is fetched beyond this to learn whether another page follows.
     */
    static final int PAGE_SIZE = 20;

    InboxFragment mFragment;
    int mLoadedCount;
    boolean mHasMore;
    boolean mLoadingMore;
    final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragment = new InboxFragment();
        mFragment.setOnRefreshListener(this::refresh);
        mFragment.setOnLoadMoreClickListener(this::loadMore);
        mFragment.setOnItemClickListener(this::openItem);
        // commitNow attaches the fragment at once, before onPostCreate hands it the first page.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commitNow();
    }

    /**
     * The fragment's view exists from onStart on.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mFragment.setItems(getPage(0), mHasMore);
    }

    /**
     * The page that starts at skip; sets whether more messages follow it.
     */
    private MessageWithCategoryItem[] getPage(int skip) {
        // The extra row is dropped before display. For example, 21 rows back sets mHasMore and
        // shows 20.
        MessageWithCategoryItem[] items = MessagingManager.getMessages(skip, PAGE_SIZE + 1);
        mHasMore = items.length > PAGE_SIZE;
        if (mHasMore)
            items = Arrays.copyOf(items, PAGE_SIZE);
        // This is the skip for the next page: the page at 0 with 20 items gives 20.
        mLoadedCount = skip + items.length;
        return items;
    }

    private void refresh() {
        new Thread(() -> {
            try {
                // Runs on a worker thread. On error the failure is logged, and the list is still
                // reloaded and the refresh indicator stopped.
                MessagingManager.downloadAndInsertNewerInboxMessages();
            } catch (Exception exc) {
                AMPLogManager.error(Global.getStackTraceLog("Bandeja de entrada - Descarga de mensajes", exc));
            }
            runOnUiThread(() -> {
                // Refresh puts the first page back, so paging starts over from skip 0.
                mFragment.setItems(getPage(0), mHasMore);
                mFragment.setRefreshing(false);
            });
        }).start();
    }

    /**
     * Called each time the footer row is bound: the next page is added after the binding, once.
     */
    private void loadMore() {
        if (mLoadingMore)
            return;

        mLoadingMore = true;
        // Posted so the list is not changed while the footer row is being bound. mLoadingMore
        // drops repeated calls until the post has run.
        mHandler.post(() -> {
            mFragment.addItems(getPage(mLoadedCount), mHasMore);
            mLoadingMore = false;
        });
    }

    private void openItem(MessageWithCategoryItem item) {
        if (item == null)
            return;

        // The row is replaced with the returned item so that it shows the new downloaded state.
        if (!item.isDownloaded())
            mFragment.updateItem(MessagingManager.setMessageDownloaded(item.getId()));

        new AlertDialog.Builder(this)
                .setTitle(item.getUserName())
                .setMessage(item.getSubject())
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.inbox_delete, (dialog, which) -> deleteItem(item.getId()))
                .show();
    }

    private void deleteItem(long id) {
        MessagingManager.deleteMessage(id);
        mFragment.deleteItem(id);
        // Keeps the next page's skip in line with the stored rows after one is removed.
        mLoadedCount--;
    }
}
