/*
 * Shows a list of feed posts that switches between all posts and the signed-in member's own posts,
 * with pull-to-refresh, keyword search, and paging when the list is scrolled to its end. Each load
 * runs a FeedsTask with the stored token and member id. When a load finishes, setFeedListView
 * reads the posts from the local database through DbOperator and either replaces the adapter or
 * appends to the current list. mFeedTask holds the load in flight, and each new load cancels it
 * first. Own posts get an edit icon that opens an action sheet, whose edit and delete buttons come
 * back to onOtherButtonClick.
 */
package com.galrovel.gcd3000.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.baoyz.actionsheet.ActionSheet;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.asynctask.FeedsTask;
import com.galrovel.gcd3000.data.Feed;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.db.DbOperator;
import com.galrovel.gcd3000.listener.IconOnClickListener;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

import java.util.ArrayList;

public class FeedActivity extends MyActivity implements OnTaskCompleted, ActionSheet.ActionSheetListener {
    private Button mGetAllFeeds, mGetMyFeeds;
    private ProgressBar mProgressBar;
    private EditText mSearchFeeds;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Context mContext;
    private ListView mListView;
    /**
     * Read from the "AccountInfo" preferences in onCreate, defaulting to empty strings when
     * absent, and sent with every request.
     */
    private String sMid, sToken;
    private FeedAdapter mAdapter;
    private ArrayList<Feed> mFeedList;
    /**
     * Chooses between own posts and all posts; it starts from the "IsMyFeeds" intent extra and is
     * flipped by the two buttons.
     */
    private boolean mIsMyFeeds = false;
    /**
     * When true, the next setFeedListView replaces the list and adapter instead of appending to
     * them; setFeedListView resets it to false every time.
     */
    private boolean mIsSwitch = false;
    /**
     * When true, drawing the last row does not request another page; it is set when the database
     * returns no rows, and after a search.
     */
    private boolean mIsNoData = false;
    /**
     * The one load in flight; each load, search, page request and delete cancels it before
     * starting its own work.
     */
    private FeedsTask mFeedTask;
    /**
     * Set when an edit icon is tapped and read by onOtherButtonClick, so the action sheet buttons
     * act on that post.
     */
    private Feed mSelectedFeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);
        mContext = this;
        setToolBarIconOnClickListener();
        Tool.setImageLoader(mContext);

        Intent intent = getIntent();
        mIsMyFeeds = intent.getBooleanExtra("IsMyFeeds", false);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
        mSearchFeeds = (EditText) findViewById(R.id.et_Search);
        mGetAllFeeds = (Button) findViewById(R.id.btn_AllFeeds);
        mGetMyFeeds = (Button) findViewById(R.id.btn_MyFeeds);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mListView = (ListView) findViewById(R.id.listView_Feed);


        mGetAllFeeds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only acts when leaving the own-posts mode. The list stays disabled until
                // setFeedListView re-enables it on the replace path.
                if (mIsMyFeeds) {
                    mIsSwitch = true;
                    mIsMyFeeds = false;
                    mIsNoData = false;
                    mListView.setEnabled(false);
                    getAllFeeds();
                }
            }
        });

        mGetMyFeeds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the all-posts button: only acts when currently showing all posts.
                if (!mIsMyFeeds) {
                    mIsSwitch = true;
                    mIsNoData = false;
                    mIsMyFeeds = true;
                    mListView.setEnabled(false);
                    getMyFeeds();
                }
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the search text and marking a switch makes the reload replace whatever
                // the list showed, including search results; setFeedListView stops the spinner.
                mSwipeRefreshLayout.setRefreshing(true);
                mIsNoData = false;
                mIsSwitch = true;
                mSearchFeeds.setText("");
                if (mIsMyFeeds) {
                    getMyFeeds();
                } else {
                    getAllFeeds();
                }
            }
        });

        SharedPreferences sp = getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
        sMid = sp.getString("mid", "");
        sToken = sp.getString("token", "");

        mSearchFeeds.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down of Enter or Search is handled. Returning false below lets the
                // EditText also process the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
                    Log.i("Change Status", "Enter!");
                    String sKeywords = ((EditText) v).getText().toString().trim();

                    // An empty or all-blank query reloads the current mode as a full replace,
                    // which undoes an earlier search.
                    if (sKeywords.isEmpty()) {
                        mIsSwitch = true;
                        if (mIsMyFeeds) {
                            getMyFeeds();
                        } else {
                            getAllFeeds();
                        }
                    } else {
                        if (mFeedTask != null) {
                            mFeedTask.cancel(true);
                        }

                        SendData sendData = new SendData();
                        sendData.Action = "feed_search";
                        sendData.Mid = sMid;
                        sendData.SmsToken = sToken;
                        sendData.KeyWords = sKeywords;

                        if (sKeywords.isEmpty()) {
                            mFeedList.clear();
                            mIsNoData = false;
                            if (mIsMyFeeds) {
                                getMyFeeds();
                            } else {
                                getAllFeeds();
                            }
                        } else {
                            // Search results go straight into a new adapter from the task's
                            // ReceiveData rather than through the database, and the list is
                            // re-enabled here.
                            mFeedTask = new FeedsTask(mContext, mProgressBar, mIsMyFeeds?6:5) {
                                @Override
                                public void onPostFeedData(ReceiveData receiveData) {
                                    ArrayList<Feed> feedList = receiveData.FeedList;
                                    mAdapter = new FeedAdapter(mContext, feedList);
                                    mListView.setAdapter(mAdapter);
                                    mFeedList = feedList;
                                    mListView.setEnabled(true);
                                }
                            };
                            // Marked as no data so that scrolling to the end of search results
                            // does not start a page request.
                            mIsNoData = true;
                        }
                        mFeedTask.execute(sendData);
                    }
                }
                return false;
            }
        });

        // An empty list and adapter exist before onResume, which clears and notifies them.
        mFeedList = new ArrayList<>();
        mAdapter = new FeedAdapter(mContext, mFeedList);
        mListView.setAdapter(mAdapter);

    }

    @Override
    protected void onResume() {
        // Runs after onCreate and on every return to the screen, such as after editing a post.
        // mIsSwitch is normally false here, so the loaded rows are appended to the emptied list.
        mFeedList.clear();
        mAdapter.notifyDataSetChanged();
        if (mIsMyFeeds) {
            getMyFeeds();
        } else {
            getAllFeeds();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.feed, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setToolBarIconOnClickListener() {
        ImageView imageView_Previous = (ImageView) findViewById(R.id.img_previous);
        imageView_Previous.setOnClickListener(new IconOnClickListener(R.id.img_previous, this));

        ImageView imageView_Add = (ImageView) findViewById(R.id.img_add);
        imageView_Add.setOnClickListener(new IconOnClickListener(R.id.img_add, this));
    }

    private void getAllFeeds() {
        if (Tool.checkNetworkStatus(mContext)) {
            if (mFeedTask != null) {
                mFeedTask.cancel(true);
            }
            mFeedTask = new FeedsTask(this, mProgressBar, 0) {
                @Override
                public void onPostFeedData(ReceiveData receiveData) {
                    setFeedListView(null);
                }
            };
            mFeedTask.setListener(this);
            SendData sendData = new SendData();
            sendData.Action = "feed";
            sendData.SmsToken = sToken;
            // The first page sends the current time in milliseconds; page requests send the last
            // shown post's UnixTime instead.
            sendData.Duration = String.valueOf(System.currentTimeMillis());
            mFeedTask.execute(sendData);
        } else {
            // Without a network, an alert is shown and whatever the database already holds is
            // still displayed.
            AlertStation.setAlertDialog(mContext, 0);
            setFeedListView(null);
        }
    }

    private void getMyFeeds() {
        if (Tool.checkNetworkStatus(mContext)) {
            if (mFeedTask != null) {
                mFeedTask.cancel(true);
            }
            mFeedTask = new FeedsTask(this, mProgressBar, 1) {
                @Override
                public void onPostFeedData(ReceiveData receiveData) {
                    setFeedListView(null);
                }
            };
            mFeedTask.setListener(this);
            SendData sendData = new SendData();
            sendData.Action = "feed";
            sendData.SmsToken = sToken;
            sendData.Mid = sMid;
            sendData.Duration = String.valueOf(System.currentTimeMillis());
            mFeedTask.execute(sendData);
        } else {
            AlertStation.setAlertDialog(mContext, 0);
            setFeedListView(null);
        }
    }

    /**
     * unixTime is null for a first page, or the last row's UnixTime for a page request. The member
     * id filter is "" for all posts. For example, a page request after a row with UnixTime 1500
     * calls getFeedList(mid or "", 1500L) and appends the result.
     */
    private void setFeedListView(Long unixTime) {
        DbOperator db = new DbOperator(mContext);
        ArrayList<Feed> data = db.getFeedList(mIsMyFeeds ? sMid : "", unixTime);
        // An empty result stops further page requests until a switch, refresh or search resets the
        // flag.
        mIsNoData = data.size() == 0;
        if (mIsSwitch) {
            mAdapter = new FeedAdapter(mContext, data);
            mListView.setAdapter(mAdapter);
            mFeedList = data;
            mListView.setEnabled(true);
        } else {
            mFeedList.addAll(data);
            mAdapter.refreshDataList(mFeedList);
        }
        mIsSwitch = false;
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        switch (index) {
            // Edit opens AddNewFeedActivity with the selected post as the "Feed" extra.
            case 0:
                Intent intent = new Intent(mContext, AddNewFeedActivity.class);
                intent.putExtra("Feed", mSelectedFeed);
                mContext.startActivity(intent);
                break;
            case 1:
                // A running load or page request is cancelled before the delete. The delete is not
                // kept in mFeedTask, so a later load or page request does not cancel it.
                if (mFeedTask != null) {
                    mFeedTask.cancel(true);
                }
                FeedsTask deleteTask = new FeedsTask(this, mProgressBar, 4) {
                    @Override
                    public void onPostFeedData(ReceiveData receiveData) {
                        // mSelectedFeed is removed only if mFeedList still holds it.
                        mFeedList.remove(mSelectedFeed);
                        mAdapter.refreshDataList(mFeedList);
                    }
                };
                deleteTask.setListener(this);
                // Deletion is requested with the post's PostId and Del set to "1"; the row is
                // removed locally only when the task's post-data callback runs.
                SendData sendData = new SendData();
                sendData.Action = "feed_modify";
                sendData.SmsToken = sToken;
                sendData.Mid = sMid;
                sendData.PostId = mSelectedFeed.PostId;
                sendData.Del = "1";
                deleteTask.execute(sendData);
                break;
        }
    }

    @Override
    public void onTaskCompleted(ReceiveData receiveData) {

    }

    /**
     * Holds its own reference to the row list; refreshDataList swaps that reference and redraws.
     * mContext must be the FeedActivity, because getView casts it to Activity and to FeedActivity.
     */
    public class FeedAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<Feed> mFeedList;

        public FeedAdapter(Context context, ArrayList<Feed> feedList) {
            mContext = context;
            mFeedList = feedList;
        }

        public void refreshDataList(ArrayList<Feed> feedList) {
            mFeedList = feedList;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mFeedList != null ? mFeedList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call.
            final Feed feed = mFeedList.get(position);
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            View listItem = inflater.inflate(R.layout.listview_item_feeds, parent, false);
            ViewTag viewTag = new ViewTag();
            viewTag.TvName = (TextView) listItem.findViewById(R.id.tv_Name);
            viewTag.TvDateTimeLocation = (TextView) listItem.findViewById(R.id.tv_DateTime);
            viewTag.TvMessage = (TextView) listItem.findViewById(R.id.tv_Message);
            viewTag.ImgPhoto = (ImageView) listItem.findViewById(R.id.img_Picture);
            viewTag.ImgEdit = (ImageView) listItem.findViewById(R.id.img_edit);

            listItem.setTag(viewTag);

            viewTag.TvName.setText(feed.Name);
            // Date-time and destination share one line, separated by five spaces.
            StringBuilder sb = new StringBuilder(feed.DateTime).append("     ").append(feed.Destination);
            viewTag.TvDateTimeLocation.setText(sb);
            // Line breaks arrive as "<br>" tags and are shown as newlines.
            viewTag.TvMessage.setText(feed.Message.replaceAll("<br>", "\n"));
            // The edit icon appears only on posts whose Mid equals the signed-in member id; other
            // rows hide it with GONE.
            if (feed.Mid.equals(sMid)){
                viewTag.ImgEdit.setVisibility(View.VISIBLE);
                // The post is kept in the icon's tag, so the click reads the feed of the row that
                // was tapped.
                viewTag.ImgEdit.setTag(feed);
                viewTag.ImgEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelectedFeed = (Feed) v.getTag();
                        ActionSheet.createBuilder(mContext, ((FeedActivity)mContext).getSupportFragmentManager())
                                .setCancelButtonTitle(mContext.getResources().getString(R.string.tv_cancel))
                                .setOtherButtonTitles(mContext.getResources().getString(R.string.action_edit),
                                        mContext.getResources().getString(R.string.action_delete))
                                .setCancelableOnTouchOutside(true)
                                .setListener((ActionSheet.ActionSheetListener) mContext).show();
                    }
                });
            }else {
                viewTag.ImgEdit.setVisibility(View.GONE);
            }

            // A PhotoUrl of the literal text "null", or an empty one, leaves the image view
            // untouched.
            if (!feed.PhotoUrl.equals("null") && !feed.PhotoUrl.isEmpty()) {
                DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.placeholder)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                        .build();
                ImageLoader.getInstance().displayImage(feed.PhotoUrl, viewTag.ImgPhoto, displayOptions);
            }

            // Drawing the last row triggers the next page. For example, with 20 rows, drawing
            // position 19 while mIsNoData is false cancels the running load and requests posts
            // relative to that row's UnixTime.
            if (position == (mFeedList.size() - 1) && !mIsNoData) {
                if (mFeedTask != null) {
                    mFeedTask.cancel(true);
                }
                final long unixTime = feed.UnixTime;
                // Mode 1 (own posts) sends the member id; mode 0 (all posts) does not.
                mFeedTask = new FeedsTask(mContext, mProgressBar, mIsMyFeeds ? 1 : 0) {
                    @Override
                    public void onPostFeedData(ReceiveData receiveData) {
                        // The page is read from the database for that UnixTime; it is appended
                        // unless a switch is pending.
                        setFeedListView(unixTime);
                    }
                };
                SendData sendData = new SendData();
                sendData.Action = "feed";
                sendData.SmsToken = sToken;
                sendData.Mid = sMid;
                sendData.Duration = String.valueOf(feed.UnixTime);
                mFeedTask.execute(sendData);
            }

            return listItem;
        }

        class ViewTag {
            public TextView TvName, TvMessage, TvDateTimeLocation;
            public ImageView ImgPhoto, ImgEdit;
        }
    }
}
