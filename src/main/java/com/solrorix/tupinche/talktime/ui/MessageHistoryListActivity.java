/*
 * Shows one talk's message history twenty messages per page, starting at the newest page, and lets
 * a message be forwarded to another talk. On creation it reads the talk id and a timestamp, asks
 * the server for the message count, derives the page count and requests the page that currentPage
 * maps to. Each successful reply is reversed and handed to the adapter. The first, previous, next,
 * last and page-picker controls all change currentPage and call getData, and refreshBtnState
 * enables them from currentPage and pageNumber. A message picked for forwarding is kept as JSON
 * across state saves and returned to the caller with the chosen talk.
 */
package com.solrorix.tupinche.talktime.ui;

import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.messagecallback.OnSendingCompleted;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.view.LoadingView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.invokeitems.message.GetMessageHistoryCount;
import com.solrorix.tupinche.talktime.invokeitems.message.GetMessageHistoryList;
import com.solrorix.tupinche.talktime.serializations.MessageFormat;
import com.solrorix.tupinche.talktime.serializations.MessageSerializer;
import com.solrorix.tupinche.talktime.ui.adapter.MessageHistoryAdapter;
import com.solrorix.tupinche.talktime.ui.adapter.PopupWindowAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MessageHistoryListActivity extends BaseActivity implements OnClickListener, OnItemClickListener, OnSendingCompleted
{
    /**
     * Request code for the talk picker; onActivityResult acts only on results carrying this code.
     */
    private final int CHOOSE_HISTORY_FORWARD_MESSAGE_CODE = 113;

    /**
     * Stays Guid.empty until prepareRequiredParam reads the talkId extra; every count and page
     * request sends it.
     */
    private Guid talkId = Guid.empty;
    private PullToRefreshListView messageListView;
    private View endView;
    private View nextView;
    private View prevView;
    private View firstView;
    private TextView upTextView;
    private View upView;
    private PopupWindow mPopupWindow;
    private LinearLayout ll;
    private View contentView;
    private ListView lv;
    private List<String> list;
    private View bottomView;
    private SimpleDateFormat df;
    /**
     * Starts as the formatted creation time and is replaced by the timestamp returned with the
     * count, so later page requests send the server's value.
     */
    private String timestamp;
    private int messagesCount;
    private View emptyMessageView;
    private TextView tvNoResultText;
    private final int PAGE_SIZE = 20;
    private int currentPage;
    /**
     * Page shown before the last button click; the reload view compares it with currentPage to
     * rebuild the isBottom flag.
     */
    private int oldPageNumber;
    /**
     * Total pages, 0 until a count arrives; the reload view uses 0 to mean the count itself must
     * be fetched again.
     */
    private int pageNumber;
    private MessageHistoryAdapter adapter;
    /**
     * Message waiting for a target talk; it must survive the round trip through PickTalkActivity,
     * hence the save and restore in onSaveInstanceState and onCreate.
     */
    private MessageEntity forwardMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restores a pending forward after the activity is recreated; a string that fails to parse
        // is only logged, leaving forwardMessage null.
        if (savedInstanceState != null)
        {
            String strForwardMsg = savedInstanceState.getString("forwardMessage");
            if (!TextUtils.isEmpty(strForwardMsg))
            {
                try
                {
                    forwardMessage = MessageSerializer.DeserializeMessage(new JSONObject(strForwardMsg));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // The order matters: findView must run before setListener and initAdapter, which use the
        // views it looks up.
        contentView = View.inflate(this, R.layout.activity_message_history_list, null);
        setAbContentView(contentView);
        prepareRequiredParam();
        initTitleBar();
        findView();
        setListener();
        initAdapter();
    }

    public PullToRefreshListView getListView()
    {
        return messageListView;
    }

    private void setListener()
    {
        endView.setOnClickListener(this);
        nextView.setOnClickListener(this);
        prevView.setOnClickListener(this);
        firstView.setOnClickListener(this);
        upView.setOnClickListener(this);
    }

    /**
     * Any exception here, such as the talkId extra not being a Guid, shows a busy toast and leaves
     * the screen.
     */
    private void prepareRequiredParam()
    {
        try
        {
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            talkId = (Guid) getIntent().getSerializableExtra("talkId");
            timestamp = df.format(new Date());
        }
        catch (Exception e)
        {
            Toast.makeText(this, "服务器忙，请稍后！", Toast.LENGTH_SHORT).show();
            onBackPressed();
        }
    }

    /**
     * Stores the message first so that onActivityResult and a state save can both reach it while
     * the picker is open.
     */
    public void startForwardMessagePickFriend(MessageEntity message)
    {
        forwardMessage = message;
        Intent intent = new Intent(this, PickTalkActivity.class);
        startActivityForResult(intent, CHOOSE_HISTORY_FORWARD_MESSAGE_CODE);
    }

    /**
     * Nulling the views lets late server callbacks detect the destroyed screen through their null
     * checks and return early.
     */
    protected void onDestroy()
    {
        endView = null;
        nextView = null;
        prevView = null;
        firstView = null;
        upTextView = null;
        upView = null;
        mPopupWindow = null;
        ll = null;
        contentView = null;
        lv = null;
        bottomView = null;
        emptyMessageView = null;
        tvNoResultText = null;
        adapter = null;
        setContentView(R.layout.view_null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Nothing is written when no forward is pending, so onCreate then finds an empty string
        // and skips deserializing.
        if (forwardMessage != null)
        {
            JsonWriter writer = new JsonWriter();
            MessageSerializer.SerializeMessage(writer, forwardMessage, new MessageFormat());
            outState.putString("forwardMessage", writer.close());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the picked talk id and users back together with the serialized message, and
        // closes this screen so the caller can send it.
        if (requestCode == CHOOSE_HISTORY_FORWARD_MESSAGE_CODE && resultCode == RESULT_OK)
        {
            Guid newTalkId = (Guid) data.getSerializableExtra("talkId");

            JsonWriter writer = new JsonWriter();
            MessageSerializer.SerializeMessage(writer, forwardMessage, new MessageFormat());

            Intent intent = new Intent();
            intent.putExtra("forwardMessage", writer.close());
            intent.putExtra("talkId", newTalkId);
            intent.putExtra("users", data.getSerializableExtra("users"));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Also serves as the retry entry from the reload view while pageNumber is still 0.
     */
    private void initAdapter()
    {
        emptyMessageView.setEnabled(false);

        adapter = new MessageHistoryAdapter(this, this);
        messageListView.setAdapter(adapter);

        LoadingView.show(this, this);

        // The count reply starts the whole paging flow; the page list is requested only from its
        // success branch.
        TalkTimeApplication.getTalkTimeEngine().invokeAsync( new GetMessageHistoryCount(TalkTimeApplication.getUserId(this), talkId, timestamp), 3, true, new HttpEngineCallback()
                {
                    @SuppressWarnings("unchecked")
                    public void handleSuccess(HttpInvokeItem item, boolean isCache)
                    {
                        /**有时候activity在httpinvoke返回的过程中销毁，视图就被回收了，后续操作禁止执行**/
                        if (emptyMessageView == null || tvNoResultText == null)
                            return;

                        GetMessageHistoryCount messageHistoryCount = (GetMessageHistoryCount) item;
                        messagesCount = (Integer) messageHistoryCount.getOutput().get("count");
                        timestamp = (String) messageHistoryCount.getOutput().get("timestamp");

                        emptyMessageView.setVisibility(View.GONE);

                        // With no messages, currentPage and pageNumber are both 0, so
                        // refreshBtnState disables all four navigation buttons.
                        if (messagesCount == 0)
                        {
                            refreshBtnState();
                            LoadingView.dismiss();
                            emptyMessageView.setVisibility(View.VISIBLE);
                            tvNoResultText.setText(R.string.no_message_history);
                            emptyMessageView.setEnabled(false);
                            Toast.makeText(MessageHistoryListActivity.this,
                                    R.string.no_message_history,
                                    Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // This is ceiling division: 45 messages give 45 % 20 = 5, so 45 / 20 +
                            // 1 = 3 pages, while 40 messages give exactly 2.
                            pageNumber = messagesCount % PAGE_SIZE == 0 ? messagesCount / PAGE_SIZE : messagesCount / PAGE_SIZE + 1;
                            // History opens on the last page, whose offset from getStart is 0.
                            currentPage = pageNumber;

                            getData(true);

                            // Page labels "1" to pageNumber for the picker popup; they are built
                            // only when the count is above zero, which is also the only case in
                            // which showPopupWindow uses them.
                            list = new ArrayList<>();
                            for (int i = 1; i <= pageNumber; i++)
                            {
                                list.add(i + "");
                            }
                        }
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache)
                    {
                        Toast.makeText(MessageHistoryListActivity.this, "服务器连接失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                        LoadingView.dismiss();
                        if (emptyMessageView == null || tvNoResultText == null)
                            return;
                        emptyMessageView.setVisibility(View.VISIBLE);
                        tvNoResultText.setText(R.string.click_reload);
                        emptyMessageView.setEnabled(true);
                        nextView.setEnabled(false);
                        endView.setEnabled(false);
                        prevView.setEnabled(false);
                        firstView.setEnabled(false);
                    }
                }
        );
    }

    /**
     * isBottom records whether the move went toward lower page numbers, but loadNewData does not
     * read it.
     */
    private void getData(final boolean isBottom)
    {
        int start = getStart();
        final int count = PAGE_SIZE;
        // start is negative only when currentPage is above pageNumber; then no request is sent.
        if (start < 0 || count < 0)
            return;

        TalkTimeApplication.getTalkTimeEngine().invokeAsync(new GetMessageHistoryList(TalkTimeApplication.getUserId(this), talkId, start, count, timestamp), 0, true, new HttpEngineCallback()
                {
                    public void handleSuccess(HttpInvokeItem item, boolean isCache)
                    {
                        /**有时候activity在httpinvoke返回的过程中销毁，adapter 就被回收了，后续操作禁止执行**/
                        if (emptyMessageView == null || adapter == null)
                            return;

                        emptyMessageView.setVisibility(View.GONE);
                        emptyMessageView.setEnabled(false);

                        GetMessageHistoryList invoke = (GetMessageHistoryList) item;
                        ArrayList<MessageEntity> messages = invoke.getOutput();
                        // The list is reversed in place before display, so the adapter receives
                        // the messages in the opposite order to the server's.
                        Collections.reverse(messages);
                        loadNewData(messages, isBottom);
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache)
                    {
                        // A failure on the cached copy only shows the loading view again; any
                        // other failure clears the list and offers a tap to reload.
                        if (isCache)
                        {
                            LoadingView.show(MessageHistoryListActivity.this, MessageHistoryListActivity.this);
                        }
                        else
                        {
                            Toast.makeText(MessageHistoryListActivity.this, "服务器连接失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                            LoadingView.dismiss();
                            if (emptyMessageView == null || adapter == null)
                                return;
                            loadNewData(new ArrayList<MessageEntity>(), isBottom);
                            emptyMessageView.setVisibility(View.VISIBLE);
                            tvNoResultText.setText(R.string.click_reload);
                            emptyMessageView.setEnabled(true);
                        }
                    }
                }
        );
    }

    /**
     * The adapter is replaced, not appended to, so each page shows only its own messages.
     */
    private void loadNewData(ArrayList<MessageEntity> messages, boolean isBottom)
    {
        adapter.setData(messages, talkId);
        // The scroll to the top is posted so that it runs after the current work on the main
        // thread, which includes the list handling the new adapter data.
        new Handler().post(new Runnable()
        {
            public void run()
            {
                messageListView.setSelection(0);
            }
        });

        // Shows the position as "current/total", for example "2/3".
        upTextView.setText(currentPage + "/" + pageNumber);
        LoadingView.dismiss();
        refreshBtnState();
    }

    /**
     * Next and last are usable only below the last page, and previous and first only above page 1,
     * so a single page disables all four.
     */
    private void refreshBtnState()
    {
        if (currentPage >= pageNumber)
        {
            nextView.setEnabled(false);
            endView.setEnabled(false);
        }
        else
        {
            nextView.setEnabled(true);
            endView.setEnabled(true);
        }

        if (currentPage <= 1)
        {
            prevView.setEnabled(false);
            firstView.setEnabled(false);
        }
        else
        {
            prevView.setEnabled(true);
            firstView.setEnabled(true);
        }
    }

    /**
     * Counts from the newest page: with 3 pages, page 3 starts at offset 0, page 2 at offset 20
     * and page 1 at offset 40.
     */
    private int getStart()
    {
        return ((pageNumber - currentPage) * PAGE_SIZE);
    }

    private void findView()
    {
        messageListView = (PullToRefreshListView) findViewById(R.id.listView);
        // Pull gestures are off; the bottom bar is the only way to change pages.
        messageListView.setMode(PullToRefreshBase.Mode.DISABLED);
        tvNoResultText = (TextView) findViewById(R.id.tv_no_result_text);
        endView = findViewById(R.id.message_history_end);
        nextView = findViewById(R.id.message_history_next);
        emptyMessageView = findViewById(R.id.empty_message);
        emptyMessageView.setVisibility(View.GONE);
        emptyMessageView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no page count yet, the count is fetched again; otherwise the current page
                // is requested again with the direction taken from the last move.
                if (pageNumber == 0)
                {
                    initAdapter();
                }
                else
                {
                    getData(currentPage < oldPageNumber);
                }
            }
        });
        firstView = findViewById(R.id.message_history_first);
        prevView = findViewById(R.id.message_history_prev);
        upView = findViewById(R.id.message_history_up);
        upTextView = (TextView) findViewById(R.id.message_history_text);
        // The popup layout is inflated once and reused each time the picker opens.
        ll = (LinearLayout) View.inflate(this, R.layout.popup_view, null);
        bottomView = findViewById(R.id.message_history_bottom_bar);
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar()
    {
        mAbTitleBar = getTitleBar();
        mAbTitleBar.clearRightView();
        mAbTitleBar.setLogo(R.drawable.back_btn_ichat_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_ichat_backg));

        // The logo acts as the back button.
        mAbTitleBar.getLogoView().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        mAbTitleBar.setTitleText(R.string.message_history_title);
        mAbTitleBar.setTitleTextBold(true);
        mAbTitleBar.getTitleTextButton().setTextColor(Color.parseColor("#CC000000"));
        mAbTitleBar.setTitleBarGravity(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_HORIZONTAL);
        mAbTitleBar.setTitleTextSize(18);
    }

    @Override
    public void onClick(View v)
    {
        // Saved before any change so that a reload after a failed request can tell which way the
        // user moved.
        oldPageNumber = currentPage;
        if (v == endView)
        {
            currentPage = pageNumber;
            getData(false);
        }
        else if (v == nextView)
        {
            // Next is disabled on the last page, so this stays within pageNumber.
            currentPage += 1;
            getData(false);
        }
        else if (v == firstView)
        {
            currentPage = 1;
            getData(true);
        }
        else if (v == prevView)
        {
            currentPage -= 1;
            getData(true);
        }
        else if (v == upView)
        {
            showPopupWindow();
        }
    }

    /**
     * Opens nothing while the count is zero or unknown.
     */
    private void showPopupWindow()
    {
        if (messagesCount > 0)
        {
            ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // Up to five pages fit at their natural height; with more, the popup is capped at 210
            // dp and scrolls.
            if (list.size() <= 5)
            {
                mPopupWindow = new PopupWindow(ll, DensityUtils.dp2px(120.0F), LayoutParams.WRAP_CONTENT);
            }
            else
            {
                mPopupWindow = new PopupWindow(ll, DensityUtils.dp2px(120.0F), DensityUtils.dp2px(210.0F));
            }

            lv = (ListView) ll.findViewById(R.id.lv);
            PopupWindowAdapter lvAdapter = new PopupWindowAdapter(this, list, currentPage);
            lv.setAdapter(lvAdapter);
            // Positions are zero-based, so page 3 is at position 2.
            lv.setSelection(currentPage - 1);
            lv.setOnItemClickListener(this);

            // 设置背景透明
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
            // 设置点击外部区域隐藏
            mPopupWindow.setTouchable(true);
            // Being focusable and outside-touchable lets a tap outside the popup close it.
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
            // 设置popupWindow来显示的位置
            mPopupWindow.showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, bottomView.getHeight());
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (mPopupWindow != null && mPopupWindow.isShowing())
        {
            mPopupWindow.dismiss();
        }
        // Position p means page p + 1; choosing the page already shown only closes the popup.
        if ((position + 1) != currentPage)
        {
            boolean isBottom = false;
            // Choosing a lower page than the current one counts as moving toward the bottom, as
            // with first and previous.
            if (currentPage > (position + 1))
                isBottom = true;
            currentPage = position + 1;
            getData(isBottom);
        }
    }

    /**
     * OnSendingCompleted requires these three callbacks; this screen takes no action in them.
     */
    @Override
    public void onSendSuccessful(Guid talkId, Object message)
    {

    }

    @Override
    public void onSendFailed(Guid talkId, Object message)
    {

    }

    @Override
    public void onPreview(Object message)
    {

    }
}
