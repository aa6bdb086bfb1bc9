/*
 * Shows a list of messages in a RecyclerView with pull-to-refresh, an empty-list text and a
 * load-more footer. The owner pushes data with setItems, which builds a new InboxAdapter on the UI
 * thread, and with addItems, updateItem and deleteItem, which act on the current adapter. The
 * fragment and its adapter each keep their own array of items; the adapter's array carries a
 * trailing null as the footer when more pages exist, and binding that footer row fires
 * OnLoadMoreClickListener. Dates show the time only for today and the date only otherwise, using
 * the masks from LanguageManager.
 */
package com.obrovio.core.activities.messaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.data.services.messages.Message;
import com.obrovio.utils.Regex;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

public class InboxFragment extends Fragment {
  RecyclerView recyclerView;
  TextView mTextEmptyList;
  SwipeRefreshLayout mSwipeRefreshLayout;

  /**
   * The fragment's own copy of the rows, without the footer null; loadList reads it to choose
   * between the list and the empty text.
   */
  MessageWithCategoryItem[] mItems;

  OnItemClickListener mOnItemClickListener;
  OnLoadMoreClickListener mOnLoadMoreClickListener;
  /**
   * Held only until the view exists: initScreen applies it, and setOnRefreshListener stores here
   * only while the swipe layout is still null.
   */
  SwipeRefreshLayout.OnRefreshListener mOnRefreshListener;

  float mCurrentDy = 0f;
  int mCount = 0;

  public InboxFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_inbox, container, false);
    initScreen(view);

    return view;
  }

  @Override
  public void setArguments(Bundle args) {
    super.setArguments(args);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  private void initScreen(View view) {
    recyclerView = view.findViewById(R.id.recycler_inbox);

    // Vertical and not reversed, so position 0 is the top row that scrollToTop jumps to.
    LinearLayoutManager llm = new LinearLayoutManager(getActivity().getApplicationContext(), RecyclerView.VERTICAL, false);
    recyclerView.setLayoutManager(llm);

    recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

    mTextEmptyList = view.findViewById(R.id.text_emptylist);

    mSwipeRefreshLayout = view.findViewById(R.id.layout_swipe_refresh);
    // Applies a listener set before the view was created, or null if none was set.
    mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
  }

  private void loadList(boolean hasMore) {
    // Posting through the activity lets setItems be called from any thread; when the fragment is
    // detached the update is dropped.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A new adapter per call replaces all rows; the adapter adds the footer when hasMore
        // is true, that is, when there are more items.
        InboxAdapter adapter = new InboxAdapter(mItems, hasMore);
        recyclerView.setAdapter(adapter);

        // Emptiness is judged on the fragment's array, which never holds the footer, so a
        // zero-length page with hasMore still shows the empty text.
        boolean isEmpty = mItems == null || mItems.length == 0;
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        mTextEmptyList.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
      }});
  }

  public void setItems(MessageWithCategoryItem[] items, boolean hasMore) {
    mItems = items;
    loadList(hasMore);
  }

  public void addItems(MessageWithCategoryItem[] items, boolean hasMore) {
    // ArrayUtils.addAll returns a new array and treats a null first array as empty, so this works
    // before any setItems. The adapter keeps its own array, so it is extended separately below.
    mItems = ArrayUtils.addAll(mItems, items);
    // Unlike setItems this does not post to the UI thread, so the caller has to be on it.
    InboxAdapter adapter = (InboxAdapter) recyclerView.getAdapter();
    if (adapter != null)
      adapter.addItems(items, hasMore);
  }

  public void updateItem(long messageId) {
    InboxAdapter adapter = (InboxAdapter) recyclerView.getAdapter();
    if (adapter != null)
      adapter.updateItem(messageId);
  }

  public void updateItem(Message message) {
    InboxAdapter adapter = (InboxAdapter) recyclerView.getAdapter();
    if (adapter != null)
      adapter.updateItem(message);
  }

  /**
   * When the last real row is gone the list is swapped for the empty text; getCount leaves out the
   * footer, so a lone footer still counts as empty.
   */
  public void deleteItem(long itemId) {
    InboxAdapter adapter = (InboxAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.deleteItem(itemId);
      if (adapter.getCount() == 0) {
        recyclerView.setVisibility(View.GONE);
        mTextEmptyList.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Counts real messages only, and 0 before any adapter is set.
   */
  public int getItemCount() {
    InboxAdapter adapter = (InboxAdapter) recyclerView.getAdapter();
    if (adapter != null)
      return adapter.getCount();

    return 0;
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    mOnItemClickListener = listener;
  }

  public void setOnLoadMoreClickListener(OnLoadMoreClickListener listener) {
    mOnLoadMoreClickListener = listener;
  }

  /**
   * Before onCreateView the swipe layout is null, so the listener is parked in mOnRefreshListener
   * for initScreen; afterwards it goes straight to the layout.
   */
  public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
    if (mSwipeRefreshLayout != null)
      mSwipeRefreshLayout.setOnRefreshListener(listener);
    else
      mOnRefreshListener = listener;
  }

  /**
   * Ignored until the view exists.
   */
  public void setRefreshing(boolean refreshing) {
    if (mSwipeRefreshLayout != null)
      mSwipeRefreshLayout.setRefreshing(refreshing);
  }

  public void scrollToTop() {
    recyclerView.scrollToPosition(0);
  }

  private void initSwipe() {
    // No drag directions, and swipe only to the right.
    ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

      @Override
      public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false keeps rows from being reordered.
        return false;
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        Log.d("onSwiped", String.valueOf(direction));
      }

      @Override
      public void onChildDraw(Canvas c, RecyclerView recyclerView,
                              RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                              boolean isCurrentlyActive) {

        Log.d("onChildDraw", String.format(Locale.ENGLISH,
            "dX: %f, dY: %f, actionState: %d, isCurrentlyActive: %s",
            dX, dY, actionState, String.valueOf(isCurrentlyActive)));

        // While swiping, the drawn offset is limited to half the item width
        float maxSwipe = dX;
        // Example: a row 800 px wide gives d = 400, so a drag of 600 is drawn as 400 and a drag of
        // 150 as 150. Outside the swipe state dX passes through unchanged.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
          View itemView = viewHolder.itemView;
          float d = itemView.getWidth() / 2.0f;
          maxSwipe = dX > d ? d : dX;
          if (maxSwipe > 0) {
            // The blue background fills the whole row, and the delete icon sits at a fixed spot
            // 100 px from the left and 50 px below the row top, not at the swipe edge.
            drawBackground(itemView, c, Color.BLUE);
            drawIcon(itemView, c, R.drawable.ic_delete_white_24dp, 100, 50);
          }
        }

        // Passing the clamped value to the base class moves the row by at most half its width.
        super.onChildDraw(c, recyclerView, viewHolder, maxSwipe, dY,
            actionState, isCurrentlyActive);
      }
    };

    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
    itemTouchHelper.attachToRecyclerView(recyclerView);
  }

  private void drawBackground(View itemView, Canvas c, int color) {
    Paint ptBackground = new Paint();
    ptBackground.setColor(color);
    RectF rect = new RectF((float) itemView.getLeft(), (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
    c.drawRect(rect, ptBackground);
  }

  private void drawIcon(View itemView, Canvas c, int iconId, float dX, float dY) {
    Paint pt = new Paint();
    // The icon's natural size sets the box: a 48 px icon with dX 100 and dY 50 spans x 100 to 148
    // and from top+50 to top+98.
    Bitmap icon = BitmapFactory.decodeResource(getResources(), iconId);
    float y = (float)itemView.getTop() + dY , x = dX, x2 = (float)icon.getWidth() + dX, y2 = (float)icon.getHeight() + y;
    RectF dst = new RectF(x, y, x2, y2);
    c.drawBitmap(icon, null, dst, pt);
  }

  //---------------------------------------------------------------
  // InboxViewHolder Class
  //---------------------------------------------------------------
  class InboxViewHolder extends RecyclerView.ViewHolder {
    TextView textSource;
    TextView textSubject;
    View viewCategory;
    TextView textDate;
    ProgressBar progressLoadMore;

    public InboxViewHolder(View itemView) {
      super(itemView);

      textSource = itemView.findViewById(R.id.text_source);
      textSubject = itemView.findViewById(R.id.text_subject);
      viewCategory = itemView.findViewById(R.id.view_category);
      textDate = itemView.findViewById(R.id.text_date);
      progressLoadMore = itemView.findViewById(R.id.progress_load_more);
    }

    public void setBoldBlackTexts() {
      setTextsAppearance(R.style.MessageItem_Bold);
    }

    public void setNormalTexts() {
      setTextsAppearance(R.style.MessageItem_Normal);
    }

    /**
     * Applies one style to source, subject and date so a row switches between its read and unread
     * look as a whole.
     */
    private void setTextsAppearance(int resourceId) {
      Context c = InboxFragment.this.getContext();

      textSource.setTextAppearance(c, resourceId);
      textSubject.setTextAppearance(c, resourceId);
      textDate.setTextAppearance(c, resourceId);
    }
  }

  //---------------------------------------------------------------
  // InboxAdapter Class
  //---------------------------------------------------------------
  class InboxAdapter extends RecyclerView.Adapter<InboxViewHolder> {

    /**
     * The adapter's own array, which may end in a null footer; every add or remove replaces it
     * with a new array rather than changing it in place.
     */
    MessageWithCategoryItem[] mItems;

    /**
     * True when the last slot of mItems is the load-more footer; getCount and onBindViewHolder
     * depend on it.
     */
    boolean mWithFooter = false;

    public InboxAdapter(MessageWithCategoryItem[] items) {
      mItems = items;
    }

    public InboxAdapter(MessageWithCategoryItem[] items, boolean hasMore) {
      mItems = items;
      mWithFooter = hasMore;

      // ArrayUtils.add returns a new array, so from here on the fragment's array and this one
      // differ by the footer.
      if (hasMore)
        add(null);
    }

    @Override
    public InboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      // create a new view
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inbox, parent, false);
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The position is read at click time, not captured at bind time, so it stays right after
          // inserts and removals.
          RecyclerView rv = (RecyclerView) parent;
          int position = rv.getChildAdapterPosition(v);

          if (mOnItemClickListener != null)
            mOnItemClickListener.onItemClick(mItems[position]);
        }
      });

      return new InboxViewHolder(view);
    }

    @Override
    public void onBindViewHolder(InboxViewHolder holder, int position) {
      // get element from your dataset at this position
      // replace the contents of the view with that element

      if (mWithFooter && position == mItems.length - 1) { //Last item is a centered progress bar
        holder.textSource.setVisibility(View.GONE);
        holder.textSubject.setVisibility(View.GONE);
        holder.textDate.setVisibility(View.GONE);
        holder.viewCategory.setVisibility(View.GONE);
        holder.progressLoadMore.setVisibility(View.VISIBLE);
        // Tints the spinner black by multiplying with its drawable's colours.
        holder.progressLoadMore.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);

        if (mOnLoadMoreClickListener != null)
          mOnLoadMoreClickListener.onClick();
      } else { //Regular list item
        MessageWithCategoryItem item = mItems[position];

        if (item != null) {
          holder.textSource.setVisibility(View.VISIBLE);
          holder.textSubject.setVisibility(View.VISIBLE);
          holder.textDate.setVisibility(View.VISIBLE);
          holder.viewCategory.setVisibility(View.VISIBLE);
          holder.progressLoadMore.setVisibility(View.GONE);

          if (item.isDownloaded())
            holder.setNormalTexts();
          else
            holder.setBoldBlackTexts();

          holder.textSource.setText(item.getUserName());
          holder.textSubject.setText(item.getSubject());
          holder.textDate.setText(getDateString(item.getTimestamp()));

          // The category colour is stored without the leading hash; Color.parseColor throws
          // IllegalArgumentException if the result is not a valid colour string.
          int color = Color.parseColor("#" + item.getCategoryColor());

          holder.viewCategory.setBackgroundColor(color);
        } else {
          // A null slot that is not the footer position is bound as an empty row with every view
          // hidden.
          Log.d("item", String.valueOf(position));

          holder.textSource.setVisibility(View.GONE);
          holder.textSubject.setVisibility(View.GONE);
          holder.textDate.setVisibility(View.GONE);
          holder.viewCategory.setVisibility(View.GONE);
          holder.progressLoadMore.setVisibility(View.GONE);
        }
      }
    }

    @Override
    public int getItemCount() {
      // Includes the footer slot when present.
      return (mItems != null) ? mItems.length : 0;
    }

    /**
     * Only the first row with a matching id is rebound from its current data; the null footer is
     * passed over by the null check.
     */
    public void updateItem(long messageId) {
      if (mItems != null && mItems.length > 0) {
        for (int i = 0; i < mItems.length; i++) {
          if (mItems[i] != null && mItems[i].getId() == messageId) {
            notifyItemChanged(i);
            break;
          }
        }
      }
    }

    /**
     * Replaces the message in the matching row before rebinding it.
     */
    public void updateItem(Message message) {
      if (mItems != null && mItems.length > 0) {
        for (int i = 0; i < mItems.length; i++) {
          if (mItems[i] != null && mItems[i].getId() == message.getId()) {
            mItems[i].setMessage(message);
            notifyItemChanged(i);
            break;
          }
        }
      }
    }

    public void deleteItem(long messageId) {
      if (mItems != null && mItems.length > 0) {
        for (int i = 0; i < mItems.length; i++) {
          if (mItems[i] != null && mItems[i].getId() == messageId) {
            // The array shrinks before the notify, so the adapter already reports the new count
            // when RecyclerView asks.
            remove(i);
            notifyItemRemoved(i);
            break;
          }
        }
      }
    }

    public void addItems(MessageWithCategoryItem[] items, boolean hasMore) {
      // A null array becomes empty so the footer check below has a length to read.
      if (mItems == null)
        mItems = new MessageWithCategoryItem[0];

      // The old footer is dropped first so it never ends up in the middle. Example: [a, b, null]
      // plus [c] with hasMore true gives [a, b, c, null].
      if (mItems.length > 0 && mItems[mItems.length - 1] == null) //Removes last item if it was the dummy object null
        remove(mItems.length - 1);

      addAll(items);

      if (hasMore) {
        add(null); //Adds the dummy object null for the "Load More" progress bar
      }

      mWithFooter = hasMore;

      notifyDataSetChanged();
    }

    public int getCount() {
      // Example: three messages plus the footer give an item count of 4 and a getCount of 3.
      return mWithFooter ? getItemCount() - 1 : getItemCount();
    }

    private void addAll(MessageWithCategoryItem[] items) {
      mItems = ArrayUtils.addAll(mItems, items);
    }

    private void add(MessageWithCategoryItem item) {
      mItems = ArrayUtils.add(mItems, item);
    }

    private void remove(int index) {
      mItems = ArrayUtils.remove(mItems, index);
    }

    private String getDateString(String dateObject) {

      String mask = "dd/MM/yyyy HH:mm:ss";

      // Timestamps with one to three fraction digits after the seconds need the .SSS mask; all
      // others use the plain mask.
      if (Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}$", dateObject))
        mask = "dd/MM/yyyy HH:mm:ss.SSS";

      SimpleDateFormat parser = new SimpleDateFormat(mask);

      try {
        Date dateLocal = parser.parse(dateObject);
        Calendar cal = Calendar.getInstance();

        Calendar calLocal = Calendar.getInstance();
        calLocal.setTime(dateLocal);
        // The language mask has to hold a date part and a time part split by a space, since index
        // 1 is read below.
        String[] maskSections = LanguageManager.getDateTimeMask().split(" ");

        // Same calendar year and day of year as now means today, so only the time is shown.
        if (calLocal.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
            && calLocal.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
          parser.applyPattern(maskSections[1]); //Hour Mask
          dateObject = parser.format(calLocal.getTime());
        } else {
          parser.applyPattern(maskSections[0]); //date Mask
          dateObject = parser.format(calLocal.getTime());
        }
      } catch (ParseException e) {
      }
      // If parsing fails the original string comes back unchanged.
      return dateObject;
    }
  }

  private class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;

    public SimpleDividerItemDecoration(Context context) {
      mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
      // Each divider spans the list width inside its padding and starts just below the child's
      // bottom margin, as tall as the drawable's intrinsic height.
      int left = parent.getPaddingLeft();
      int right = parent.getWidth() - parent.getPaddingRight();

      int childCount = parent.getChildCount();
      for (int i = 0; i < childCount; i++) {
        View child = parent.getChildAt(i);

        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
            .getLayoutParams();

        int top = child.getBottom() + params.bottomMargin;
        int bottom = top + mDivider.getIntrinsicHeight();

        mDivider.setBounds(left, top, right, bottom);
        mDivider.draw(c);
      }
    }
  }

  //---------------------------------------------------------------
  // Interface Elements and Methods
  //---------------------------------------------------------------
  public interface OnItemClickListener {
    void onItemClick(MessageWithCategoryItem item);
  }

  public interface OnLoadMoreClickListener {
    void onClick();
  }

  private void runOnUiThread(Runnable action) {
    // When the fragment is not attached to an activity the action does not run.
    if (getActivity() != null)
      getActivity().runOnUiThread(action);
  }
}
