/*
 * A chat input bar that combines a text field, a hold-to-talk voice recorder, an emoji panel and a
 * grid of actions (location, photo, image picking), and reports results to listeners the host
 * sets. The constructor path runs initialize, which inflates the layout, wires every click and
 * touch handler and builds one pager and one tab per emoji group. The emoji panel and the action
 * grid share one collapsible area (actionView), which open and close animate while telling the
 * keyboard listener the height the host should use. Recording starts on touch-down over the voice
 * button and ends on touch-up, while a one-second Timer drives the last-ten-seconds countdown
 * through the handler and a 200 ms runnable polls the volume while the view is attached.
 */
package collaboration.common.view.ui;

import android.app.Activity;
import android.common.ActionBarStyle;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.PhotoUtility;
import android.common.RecordUtility;
import android.common.exception.ApplicationException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.common.R;
import collaboration.common.emoji.Emoji;
import collaboration.common.emoji.EmojiAdapter;
import collaboration.common.emoji.OnEmojiSelectedListener;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.view.PushAnimation;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also acts as the click listener for every emoji tab (each tab's Integer tag is its group index)
 * and as a pager listener whose callbacks are empty, because each pager gets its own page listener
 * in initialize.
 */
public class AudioRecordingView extends LinearLayout implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Request codes the host can match in onActivityResult; GET_LOCATION_ACTION is the one passed
     * to startActivityForResult when the location action is picked.
     */
    public static final int PICK_FILE_REQUEST_CODE = 80;
    public static final int GET_LOCATION_ACTION = 85;
    /**
     * Static, so one RecordUtility is shared by every instance of this view in the process.
     */
    private static RecordUtility recorder = new RecordUtility();
    /**
     * Message codes for the handler: SUCCESS carries the elapsed second count in msg.obj, and
     * ERROR resets the hint text.
     */
    private static final int SUCCESS = 100;
    private static final int ERROR = 200;
    private View hide;
    /**
     * True from touch-down until the recording is stopped by touch-up, cancel or the recorder's
     * over-duration callback; it stops a second touch-down from starting a new recording and gates
     * the volume polling.
     */
    private boolean recording = false;
    private EditText sendEdit;
    private Button send;
    private ImageView audioSwitchButton;
    private Button sendAudioButton;
    private View editView;
    private View addMoreBtn;
    private View emojiBtn;
    private View actionView;
    private View emojis;
    /**
     * Bounds of the voice button in its parent's coordinates, captured on touch-down and used on
     * each move to decide whether the finger is still over the button.
     */
    private Rect rect;
    private LinearLayout indexGroup;
    private RelativeLayout emojiPagerGroup;
    private LinearLayout emojiTabGroup;
    private ImageView audioRecordVolume;
    private RelativeLayout recodeAudioLogView;
    /**
     * Wall-clock start of the current recording in milliseconds, reset to 0 after each stop; the
     * sent duration is derived from it.
     */
    private long secondCount;
    /**
     * Dot drawables for the emoji page index; both stay null until setInputAudioButtonTextColor
     * assigns them, so dots drawn before then show no image.
     */
    private Drawable circlePointPressed;
    private Drawable circlePoint;
    private TextView audio_record_time;

    // all emoji pager and tabs will be saved in these collections when
    // initialized
    private ArrayList<ViewPager> emojiPagers;
    /**
     * Indexed in step with emojiPagers and with Emoji.emojiGroups, so index i in each list refers
     * to the same group.
     */
    private ArrayList<EmojiAdapter> emojiAdapters;
    private ArrayList<Button> emojiTabs;

    /**
     * Read once in initialize and handed to every EmojiAdapter to size its pages.
     */
    private int screenWidth;
    private View inputPart;

    /**
     * Created with no Looper argument, so it runs on the thread that builds the view; the Timer
     * thread posts UI updates through it instead of touching views itself.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    // msg.obj is the boxed count_time from the timer task. The hint shows the
                    // seconds left before 60, so a count of 55 displays 5 between the two string
                    // resources.
                    int lastTime = Integer.parseInt(msg.obj.toString());
                    audio_record_time.setText(getResources().getString(R.string.keyboard_hold_to_record_speak) + (60 - lastTime) + getResources().getString(R.string.keyboard_hold_to_record_speak_s));
                    break;
                case ERROR:
                    audio_record_time.setText(R.string.keyboard_hold_to_record);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Created by onStart and cancelled and nulled by onStop, so at most one countdown timer runs
     * at a time.
     */
    private Timer timer;
    private Runnable volumeRunnable;
    /**
     * Whether the finger is over the voice button; only a recording released while this is true is
     * sent.
     */
    private boolean isInside = false;
    /**
     * Seconds counted by the timer task since the last onStart; onStop resets it to 0 only when a
     * timer was running.
     */
    private int count_time = 0;
    private OnKeyboardOpenedListener _onKeyboardOpenedListener = null;
    private OnSendButtonClickedListener _onSendButtonClickedListener = null;
    private OnEmojiSelectedListener _onGifSelectedListener = null;
    private OnRecordCompletedListener _onRecordCompletedListener = null;
    private OnPhotoTakenListener _onPhotoTakenListener;
    /**
     * openHeight is this view's height minus the measured height of the hide view, recomputed in
     * every onMeasure; hideHeight is this view's height minus the input row, set only by
     * resizeInputViewHeight, so it stays 0 until the host calls that method.
     */
    private int openHeight;
    private int hideHeight;
    /**
     * True while the emoji or action panel is expanded; open sets it before its animation runs and
     * close clears it before its animation runs.
     */
    public boolean isOpen;
    private GridView actionGrid;
    private ActionAdapter actionAdapter;
    private ActionBarStyle actionBarStyle = ActionBarStyle.iSpace;

    /**
     * All three constructors run initialize, which casts the context to Activity, so the view must
     * be created with an Activity context or the cast throws ClassCastException.
     */
    public AudioRecordingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initialize();
    }

    public AudioRecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialize();
    }

    public AudioRecordingView(Context context) {
        super(context);
        this.initialize();
    }

    public void setActionBarStyle(ActionBarStyle value) {
        this.actionBarStyle = value;
    }

    public void setOnKeyboardOpenedListener(OnKeyboardOpenedListener onKeyboardOpenedListener) {
        this._onKeyboardOpenedListener = onKeyboardOpenedListener;
    }

    public void setOnSendButtonClickedListener(OnSendButtonClickedListener onSendButtonClickedListener) {
        _onSendButtonClickedListener = onSendButtonClickedListener;
    }

    public void setOnGifSelectedListener(OnEmojiSelectedListener onGifSelectedListener) {
        _onGifSelectedListener = onGifSelectedListener;
    }

    public void setOnRecordCompletedListener(OnRecordCompletedListener onRecordCompletedListener) {
        _onRecordCompletedListener = onRecordCompletedListener;
    }

    public void setOnPhotoTakenListener(OnPhotoTakenListener onPhotoTakenListener) {
        _onPhotoTakenListener = onPhotoTakenListener;
    }

    /**
     * Disables the send button so a message cannot be sent twice; the host is expected to call
     * sendMessageCompleted to re-enable it.
     */
    public void sendMessageStart() {
        this.send.setEnabled(false);
    }

    public void sendMessageCompleted() {
        this.send.setEnabled(true);
    }

    public void clearText() {
        sendEdit.setText("");
    }

    public void setText(CharSequence string) {
        sendEdit.setText(string);
    }

    public void setSelection(int index) {
        sendEdit.setSelection(index);
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        sendEdit.addTextChangedListener(textWatcher);
    }

    public String getText() {
        return sendEdit.getText().toString();
    }

    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Hides the soft keyboard on resume while the panel is open, so the keyboard and the expanded
     * panel are not shown together.
     */
    public void onActivityResumed() {
        if (isOpen)
            this.hideSoftKeyboard();
    }

    @SuppressWarnings("deprecation")
    private void initialize() {
        // Inflated without a parent and attached later with addView; lookups through
        // this.findViewById only work after that addView.
        View view = LayoutInflater.from(this.getContext()).inflate(R.layout.input_view, null);
        screenWidth = DensityUtils.getScreenWidth((Activity) getContext());
        this.sendEdit = (EditText) view.findViewById(R.id.editText);
        this.audioSwitchButton = (ImageView) view.findViewById(R.id.audio_switch_btn);
        this.send = (Button) view.findViewById(R.id.send_btn);
        this.sendAudioButton = (Button) view.findViewById(R.id.sendAudio);
        this.editView = view.findViewById(R.id.edit_view);
        this.addMoreBtn = view.findViewById(R.id.addMoreBtn);
        this.emojiBtn = view.findViewById(R.id.emoji_btn);
        this.actionView = view.findViewById(R.id.action_views);
        this.emojis = view.findViewById(R.id.emojis);
        this.indexGroup = (LinearLayout) view.findViewById(R.id.points_view);
        this.emojiPagerGroup = (RelativeLayout) view.findViewById(R.id.emoji_pages);
        this.emojiTabGroup = (LinearLayout) view.findViewById(R.id.emoji_tabs);
        this.audioRecordVolume = (ImageView) view.findViewById(R.id.audio_record_volume);
        this.recodeAudioLogView = (RelativeLayout) view.findViewById(R.id.recode_view);
        this.audio_record_time = (TextView) view.findViewById(R.id.audio_record_time);
        this.inputPart = view.findViewById(R.id.input_part);
        this.hide = view.findViewById(R.id.hide);

        actionGrid = (GridView) view.findViewById(R.id.action_grid);
        actionAdapter = new ActionAdapter(getContext());
        actionGrid.setAdapter(actionAdapter);
        actionGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Each grid item is an InputAction; its type selects the activity or utility to launch,
        // and results come back to the host Activity rather than to this view.
        actionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputAction action = (InputAction) parent.getItemAtPosition(position);
                switch (action.type) {
                    case LOCATION:
                        ((Activity) getContext()).startActivityForResult(new Intent(getContext(), LocationActivity.class), GET_LOCATION_ACTION);
                        break;
                    case TAKE_PHOTO:
                        // PhotoUtility.takePhoto starts the capture and its return value is passed
                        // to the photo listener, so setOnPhotoTakenListener must be called before
                        // this action can be picked.
                        _onPhotoTakenListener.takePhoto(PhotoUtility.takePhoto((Activity) getContext()));
                        break;
                    case PICK_IMAGE:
                        PhotoUtility.pickImage((Activity) getContext(), getContext().getString(R.string.pick_image), actionBarStyle);
                        break;
                    default:
                        // Any action type other than the three handled ones raises
                        // ApplicationException from the click handler.
                        throw new ApplicationException("AudioRecordingView", "Action type is not supported.");
                }
            }
        });

        // The default panel content is the action grid, with emojis and the recording overlay
        // hidden until needed.
        this.addView(view);
        this.recodeAudioLogView.setVisibility(View.GONE);
        this.actionGrid.setVisibility(View.VISIBLE);
        this.emojis.setVisibility(View.GONE);

        // Toggles between voice mode and text mode by whether the voice button is shown. Going to
        // voice mode hides the keyboard and collapses the panel to height 0 while reporting
        // hideHeight; going to text mode restores focus to the text field and shows the keyboard.
        this.audioSwitchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (sendAudioButton.getVisibility() == View.GONE) {
                    AudioRecordingView.this.editView.setVisibility(View.GONE);
                    AudioRecordingView.this.sendAudioButton.setVisibility(View.VISIBLE);
                    AudioRecordingView.this.audioSwitchButton.setImageResource(R.drawable.talk_detail_keyboard_btn);
                    AudioRecordingView.this.hideSoftKeyboard();
                    AudioRecordingView.this.isOpen = false;
                    AudioRecordingView.this._onKeyboardOpenedListener.close(hideHeight);
                    AudioRecordingView.this.actionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
                } else {
                    AudioRecordingView.this.editView.setVisibility(View.VISIBLE);
                    AudioRecordingView.this.sendAudioButton.setVisibility(View.GONE);
                    AudioRecordingView.this.audioSwitchButton.setImageResource(R.drawable.talk_detail_audio_btn);
                    sendEdit.setFocusable(true);
                    sendEdit.setFocusableInTouchMode(true);
                    sendEdit.requestFocus();
                    sendEdit.requestFocusFromTouch();
                    AudioRecordingView.this.showSoftKeyboard();
                }
            }
        });

        // If the emoji panel is already chosen, a tap closes an open panel, or for a closed panel
        // it leaves voice mode, resets to the first emoji tab and first page dot, and opens. If
        // the action grid was chosen, the tap only swaps the content to emojis and opens, keeping
        // the last tab selection.
        emojiBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (emojis.getVisibility() == View.VISIBLE) {
                    if (AudioRecordingView.this.isOpen) {
                        AudioRecordingView.this.close();
                    } else {
                        AudioRecordingView.this.actionGrid.setVisibility(View.GONE);
                        AudioRecordingView.this.emojis.setVisibility(View.VISIBLE);
                        if (AudioRecordingView.this.sendAudioButton.getVisibility() != View.GONE) {
                            AudioRecordingView.this.editView.setVisibility(View.VISIBLE);
                            AudioRecordingView.this.sendAudioButton.setVisibility(View.GONE);
                            AudioRecordingView.this.audioSwitchButton.setImageResource(R.drawable.talk_detail_audio_btn);
                        }
                        AudioRecordingView.this.switchEmojiTab(0);
                        AudioRecordingView.this.showIndexMark(0);
                        AudioRecordingView.this.open();
                    }
                } else {
                    AudioRecordingView.this.actionGrid.setVisibility(View.GONE);
                    AudioRecordingView.this.emojis.setVisibility(View.VISIBLE);
                    AudioRecordingView.this.open();
                }
            }
        });

        // Mirrors the emoji button for the action grid: a tap on the shown grid toggles the panel,
        // and a tap while emojis are shown swaps the content back to the grid and opens.
        addMoreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (actionGrid.getVisibility() == View.VISIBLE) {
                    if (AudioRecordingView.this.isOpen) {
                        AudioRecordingView.this.close();
                    } else {
                        if (AudioRecordingView.this.sendAudioButton.getVisibility() != View.GONE) {
                            AudioRecordingView.this.editView.setVisibility(View.VISIBLE);
                            AudioRecordingView.this.sendAudioButton.setVisibility(View.GONE);
                            AudioRecordingView.this.audioSwitchButton.setImageResource(R.drawable.talk_detail_audio_btn);
                        }
                        AudioRecordingView.this.open();
                    }
                } else {
                    AudioRecordingView.this.actionGrid.setVisibility(View.VISIBLE);
                    AudioRecordingView.this.emojis.setVisibility(View.GONE);
                    AudioRecordingView.this.open();
                }
            }
        });

        // Each send path here, the IME action and the emoji panel's send button ignores empty
        // text, and none clears the field; clearing is left to the host via clearText.
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String sendTextString = AudioRecordingView.this.sendEdit.getText().toString();
                if (!TextUtils.isEmpty(sendTextString)) {
                    AudioRecordingView.this._onSendButtonClickedListener.onClicked(view, sendTextString);
                }
            }
        });

        sendEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only IME_ACTION_DONE sends. Returning true for every action consumes it, so the
                // editor does no default handling for any action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String sendTextString = AudioRecordingView.this.sendEdit.getText().toString();
                    if (!TextUtils.isEmpty(sendTextString)) {
                        AudioRecordingView.this._onSendButtonClickedListener.onClicked(textView, sendTextString);
                    }
                }
                return true;
            }
        });

        // Found through this view, which works only because the inflated layout was added by
        // addView above.
        this.findViewById(R.id.emoji_sending_btn).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                String sendTextString = AudioRecordingView.this.sendEdit.getText().toString();
                if (!TextUtils.isEmpty(sendTextString)) {
                    AudioRecordingView.this._onSendButtonClickedListener.onClicked(view, sendTextString);
                }
            }
        });

        // Shared by every EmojiAdapter. GIF emojis go straight to the GIF listener, while text
        // emojis are inserted at the cursor as bracketed text.
        OnEmojiSelectedListener onEmojiSelectedListener = new OnEmojiSelectedListener() {
            @Override
            public void onEmojiSelected(Emoji emoji) {
                AudioRecordingView.this.sendEdit.requestFocus();

                if (emoji.type == Emoji.EmojiType.GIF) {
                    _onGifSelectedListener.onEmojiSelected(emoji);
                } else if (!TextUtils.isEmpty(emoji.text)) {
                    // Splits the text at the cursor and inserts the bracketed emoji text there.
                    // For "hi there" with the cursor at 2 and emoji text "smile", the result is
                    // "hi[smile] there" with the cursor at 2 + 7 = 9.
                    int index = AudioRecordingView.this.sendEdit.getSelectionStart();

                    String text = AudioRecordingView.this.sendEdit.getText().toString();
                    String startString = text.substring(0, index);
                    String endString = text.substring(index, text.length());

                    String emojiText = "[" + emoji.text + "]";
                    sendEdit.setText(startString + emojiText + endString);
                    sendEdit.setSelection(index + emojiText.length());
                }
            }

            @Override
            public void onEmojiDeleted() {
                int index = AudioRecordingView.this.sendEdit.getSelectionStart();
                String text = AudioRecordingView.this.sendEdit.getText().toString();

                // Only the end of the whole text is checked, not the text before the cursor. For
                // "ok[smile]", the last "[" is at 2, so "smile" is looked up; when it names a
                // known emoji, the whole "[smile]" is removed and the cursor moves to the end of
                // "ok".
                if (text.endsWith("]") && text.lastIndexOf("[") >= 0) {
                    int position = text.lastIndexOf("[");
                    String emojiString = text.substring(position);
                    Emoji emoji = Emoji.getEmojiByTextInEmojiGroups(emojiString.substring(1, emojiString.length() - 1));
                    if (emoji != null) {
                        sendEdit.setText(text.substring(0, text.length() - emojiString.length()));
                        sendEdit.setSelection(sendEdit.getText().length());
                    } else {
                        // A trailing bracketed string that is not a known emoji falls back to
                        // deleting one character before the cursor.
                        delete(text, index);
                    }
                } else {
                    delete(text, index);
                }
            }
        };

        // Built once per view, so every recording from this instance is written to and sent as the
        // same file path.
        final String recorderPath = AttachmentDirectory.getFilePath(Guid.newGuid(), "audio/collaboration.amr");

        sendAudioButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touch-down starts a recording only when none is running. It records the start
                // time, marks the finger as inside, and captures the button bounds for the later
                // move checks.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!AudioRecordingView.this.recording) {
                        secondCount = System.currentTimeMillis();
                        AudioRecordingView.this.recording = true;
                        AudioRecordingView.this.isInside = true;
                        AudioRecordingView.this.sendAudioButton.setBackgroundResource(R.drawable.rounded_pressed);
                        rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                        AudioRecordingView.this.recodeAudioLogView.setVisibility(View.VISIBLE);
                        // The recorder calls back when its maximum duration is reached. If the
                        // user is still holding, this stops the countdown and recording the same
                        // way touch-up does, and sends a fixed duration of 60 only if the finger
                        // is still over the button.
                        recorder.newRecord(recorderPath, new RecordUtility.OverMaxDurationListener() {
                            @Override
                            public void overDuration() {
                                if (AudioRecordingView.this.recording) {
                                    onStop();
                                    AudioRecordingView.this.sendAudioButton.setBackgroundResource(R.drawable.rounded_edit);
                                    AudioRecordingView.this.recodeAudioLogView.setVisibility(View.GONE);
                                    recorder.stopAndReleaseRecord();
                                    AudioRecordingView.this.recording = false;
                                    if (AudioRecordingView.this.isInside) {
                                        _onRecordCompletedListener.sendRecord(recorderPath, 60f);
                                    }
                                    secondCount = 0;
                                }
                            }
                        });

                        // Starts the one-second countdown timer alongside the recorder and shows
                        // the inside-the-button state of the overlay.
                        onStart();
                        AudioRecordingView.this.recodeAudioLogView.findViewById(R.id.out_view).setVisibility(View.GONE);
                        AudioRecordingView.this.recodeAudioLogView.findViewById(R.id.in_view).setVisibility(View.VISIBLE);
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) { // 判断手势按下的位置
                    // The touch coordinates are relative to the button while rect is in parent
                    // coordinates, so the button's left and top are added first. With the button
                    // at left 100, a touch at x = 20 is tested as 120.
                    if (!rect.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                        AudioRecordingView.this.isInside = false;
                        AudioRecordingView.this.recodeAudioLogView.findViewById(R.id.out_view).setVisibility(View.VISIBLE);
                        AudioRecordingView.this.recodeAudioLogView.findViewById(R.id.in_view).setVisibility(View.GONE);
                        AudioRecordingView.this.sendAudioButton.setBackgroundResource(R.drawable.rounded_edit);
                    } else {
                        AudioRecordingView.this.isInside = true;

                        AudioRecordingView.this.recodeAudioLogView.findViewById(R.id.out_view).setVisibility(View.GONE);
                        AudioRecordingView.this.recodeAudioLogView.findViewById(R.id.in_view).setVisibility(View.VISIBLE);
                        AudioRecordingView.this.sendAudioButton.setBackgroundResource(R.drawable.rounded_pressed);
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Touch-up and cancel both stop and release the recorder and hide the overlay;
                    // sending depends on the flag and action checked below.
                    AudioRecordingView.this.sendAudioButton.setBackgroundResource(R.drawable.rounded_edit);
                    if (AudioRecordingView.this.recording) {
                        AudioRecordingView.this.recodeAudioLogView.setVisibility(View.GONE);
                        recorder.stopAndReleaseRecord();
                        AudioRecordingView.this.recording = false;
                        // isInside is set on ACTION_DOWN and updated on ACTION_MOVE. A cancelled
                        // gesture stops the recording without sending it.
                        if (AudioRecordingView.this.isInside && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            // Whole-second integer division: a hold of 999 ms gives 0 and shows
                            // the too-short toast, while 2700 ms gives 2 and sends 2 seconds.
                            if ((System.currentTimeMillis() - secondCount) / 1000 < 1) {
                                Toast.makeText(CollaborationHeart.getAppContext(), R.string.record_too_short, Toast.LENGTH_LONG).show();
                            } else {
                                _onRecordCompletedListener.sendRecord(recorderPath, (System.currentTimeMillis() - secondCount) / 1000);
                            }
                        }
                        AudioRecordingView.this.onStop();
                        secondCount = 0;
                    }
                }
                // Returning false leaves the event unconsumed, so the Button's own touch handling
                // still runs after this listener.
                return false;
            }
        });

        volumeRunnable = new Runnable() {
            @Override
            public void run() {
                if (AudioRecordingView.this.recording) {
                    // A zero reading leaves the current image unchanged. Other readings are
                    // divided by 5000 and capped at 4 to index the five volume images, so 12000
                    // selects index 2 and anything from 25000 up selects index 4.
                    int volumn = recorder.getVisualizer();
                    if (volumn != 0) {
                        volumn /= 5000;
                        if (volumn > 4) {
                            volumn = 4;
                        }
                        audioRecordVolume.setImageResource(audioRecordVolumeResource[volumn]);
                    }
                }
                // Re-posts itself on every run, so this polling keeps going while the view is
                // attached, whether or not a recording is active.
                handler.postDelayed(this, 200);
            }
        };

        // Touching the text field collapses the panel to height 0 at once and reports hideHeight,
        // so the soft keyboard can take the panel's place. Returning false lets the EditText still
        // handle the touch for focus and cursor placement.
        sendEdit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                AudioRecordingView.this.actionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
                AudioRecordingView.this._onKeyboardOpenedListener.close(hideHeight);
                AudioRecordingView.this.isOpen = false;
                return false;
            }
        });

        this.emojiPagers = new ArrayList<>();
        this.emojiTabs = new ArrayList<>();
        this.emojiAdapters = new ArrayList<>();

        // each emoji group gets a pager and a tab (the tabs switch between them)
        for (int i = 0; i < Emoji.emojiGroups.size(); i++) {
            Emoji.EmojiGroup emojiGroup = Emoji.emojiGroups.get(i);
            ViewPager pager = new ViewPager(this.getContext());
            Button tab = new Button(this.getContext());

            // The adapter's flag is the negation of the group's isAttachment flag; pager and tab
            // both carry the group index i as their tag, and switchEmojiTab and onClick rely on
            // it.
            EmojiAdapter emojiAdapter = new EmojiAdapter(this.getContext(), !emojiGroup.isAttachment);
            emojiAdapter.initialize(screenWidth, emojiGroup, onEmojiSelectedListener);
            this.emojiAdapters.add(emojiAdapter);
            pager.setAdapter(emojiAdapter);
            pager.setTag(i);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // A fixed 25 px gap above each pager inside the shared RelativeLayout, where all
            // pagers are stacked and only the selected one is made visible.
            params.topMargin = 25;
            pager.setLayoutParams(params);

            // Runs while currentPageIndex is still 0, so the dots always reflect the first group's
            // page count during construction.
            this.showIndexMark(0);
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    AudioRecordingView.this.showIndexMark(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float offset, int offsetPixels) {
                }
            });

            this.emojiPagers.add(pager);
            this.emojiPagerGroup.addView(pager);

            tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tab.setTag(i);
            tab.setText(emojiGroup.tabName);
            tab.setBackgroundResource(R.drawable.emoji_tab_selector);
            tab.setOnClickListener(this);
            this.emojiTabs.add(tab);
            this.emojiTabGroup.addView(tab);
        }
    }

    /**
     * Calls onStop first to cancel any earlier timer and reset count_time, then schedules a tick
     * every second after a one-second delay.
     */
    private void onStart() {
        onStop();
        timer = new Timer();
        final TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. Ticks 51 through 60 post the remaining-seconds text
                // through the handler, and from tick 61 on, onStop is posted to the main thread,
                // which cancels the timer.
                count_time++;
                if (count_time > 50 && count_time <= 60)
                    handler.sendMessage(handler.obtainMessage(SUCCESS, count_time));
                if (count_time > 60) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onStop();
                        }
                    });
                }
            }
        };
        timer.schedule(tt, 1000, 1000);
    }

    /**
     * Resets the hint text on each call; the timer cancel and the count reset happen only when a
     * timer exists.
     */
    private void onStop() {
        audio_record_time.setText(R.string.keyboard_hold_to_record);
        if (timer != null) {
            timer.cancel();
            timer = null;
            count_time = 0;
        }
    }

    /**
     * Removes the single character before the cursor and moves the cursor back one. For "abc" with
     * the cursor at 2, the text becomes "ac" with the cursor at 1; a cursor at 0 changes nothing.
     */
    private void delete(String text, int index) {
        String startString = text.substring(0, index);
        String endString = text.substring(index, text.length());
        if (TextUtils.isEmpty(startString) == false) {
            startString = startString.substring(0, startString.length() - 1);
            this.sendEdit.setText(startString + endString);
            this.sendEdit.setSelection(index - 1);
        }
    }

    /**
     * Registers a one-shot global layout listener on the input row. After the next layout it
     * computes both heights, reports the one matching opened to the callback, and removes itself;
     * this is the only place hideHeight is set.
     */
    public void resizeInputViewHeight(final boolean opened, final OnInputViewSizeChangedListener onInputViewSizeChangedListener) {
        ViewTreeObserver vto = this.inputPart.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                openHeight = AudioRecordingView.this.getHeight() - AudioRecordingView.this.hide.getMeasuredHeight();
                hideHeight = AudioRecordingView.this.getHeight() - AudioRecordingView.this.inputPart.getHeight();
                if (opened) {
                    onInputViewSizeChangedListener.onChanged(opened, openHeight);
                } else {
                    onInputViewSizeChangedListener.onChanged(opened, hideHeight);
                }

                ViewTreeObserver obs = AudioRecordingView.this.inputPart.getViewTreeObserver();
                // removeOnGlobalLayoutListener exists from API 16 (JELLY_BEAN); older devices need
                // the deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    public void setActions(boolean enableFile, boolean enableLocation) {
        this.actionAdapter.setActions(enableFile, enableLocation);
    }

    /**
     * Reads the "filePath" string extra from a result Intent; it returns null when the extra is
     * absent.
     */
    public String gotFilePath(Intent data) {
        return data.getStringExtra("filePath");
    }

    public String gotLocationAddress(Intent data) {
        return data.getStringExtra("Address");
    }

    /**
     * Returns a two-element array with latitude at index 0 and longitude at index 1, each 0 when
     * its extra is missing.
     */
    public double[] gotLocationLat(Intent data) {
        double[] arr = new double[2];
        arr[0] = data.getDoubleExtra("Lat", 0);
        arr[1] = data.getDoubleExtra("Lon", 0);
        return arr;
    }

    private int currentPageIndex;

    /**
     * Draws one dot per page of the adapter at currentPageIndex. The dot at position gets
     * circlePoint and the rest get circlePointPressed; all dots are rebuilt on each call.
     */
    private void showIndexMark(int position) {
        int max = emojiAdapters.get(currentPageIndex).getCount();
        this.indexGroup.removeAllViews();
        for (int i = 0; i < max; i++) {
            ImageView image = new ImageView(this.getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = 10;
            lp.rightMargin = 10;
            lp.topMargin = 5;
            lp.bottomMargin = 25;

            if (position == i) {
                image.setImageDrawable(circlePoint);
            } else {
                image.setImageDrawable(circlePointPressed);
            }
            image.setLayoutParams(lp);
            this.indexGroup.addView(image);
        }
    }

    @Override
    public void onClick(View view) {
        // Only emoji tabs are registered with this listener, and each carries its Integer group
        // index as its tag.
        int index = (Integer) view.getTag();
        this.switchEmojiTab(index);
    }

    private void switchEmojiTab(int index) {
        for (ViewPager pager : this.emojiPagers) {
            pager.setVisibility(View.GONE);
        }
        this.emojiPagers.get(index).setVisibility(View.VISIBLE);

        // currentPageIndex must be set before showIndexMark, which reads it to count the selected
        // group's pages; the dots then mark that pager's current item.
        currentPageIndex = index;
        this.showIndexMark(this.emojiPagers.get(index).getCurrentItem());
        for (int i = 0; i < this.emojiTabs.size(); i++) {
            this.emojiTabs.get(i).setPressed((i == index));
        }
    }

    /**
     * Intentionally empty; page changes are handled by the listener each pager gets in initialize.
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int index) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * Starts a PushAnimation on actionView from the emoji height to 0, and marks the panel closed
     * and reports hideHeight right away rather than when the animation ends.
     */
    public void close() {
        actionView.startAnimation(new PushAnimation(actionView, this.getEmojiHeight(), 0));
        isOpen = false;
        this._onKeyboardOpenedListener.close(hideHeight);
    }

    /**
     * Same state change as close, but sets the panel height to 0 directly instead of animating it.
     */
    public void closeWithoutAnimation() {
        isOpen = false;
        this._onKeyboardOpenedListener.close(hideHeight);
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) actionView.getLayoutParams();
        p.height = 0;
        actionView.setLayoutParams(p);
    }

    /**
     * Starts a 10 ms PushAnimation toward the 240 dp emoji height. The keyboard is hidden when it
     * starts and openHeight is reported when it ends, while isOpen becomes true as soon as the
     * animation starts.
     */
    public void open() {
        PushAnimation animation = new PushAnimation(actionView, 1.0f, this.getEmojiHeight());
        animation.setDuration(10);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                AudioRecordingView.this.hideSoftKeyboard();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AudioRecordingView.this._onKeyboardOpenedListener.open(openHeight);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The panel is reset to height 0 before the animation starts.
        actionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        actionView.startAnimation(animation);
        isOpen = true;
    }

    /**
     * Clearing focus after hiding the keyboard keeps the field from reopening it on its own.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sendEdit.getWindowToken(), 0);
        sendEdit.clearFocus();
    }

    private void showSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(sendEdit, 0);
    }

    /**
     * Panel height when open: 240 dp converted to pixels for the current screen density.
     */
    private int getEmojiHeight() {
        return DensityUtils.dp2px(240);
    }

    /**
     * The argument is passed to setBackgroundResource, so it must be a resource id, not a color
     * value.
     */
    public void setInputPartBackground(int color) {
        this.inputPart.setBackgroundResource(color);
    }

    public void setInputAudioButtonTextColor(int color) {
        this.sendAudioButton.setTextColor(color);
        for (Button button : this.emojiTabs) {
            button.setTextColor(color);
        }

        // Builds two tinted copies of one dot drawable: the dots for unselected pages use the full
        // color, and the dot for the current page uses a darker version of it.
        circlePointPressed = getContext().getResources().getDrawable(R.drawable.circle_point);
        circlePointPressed.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        circlePoint = getContext().getResources().getDrawable(R.drawable.circle_point);
        // Masking the low bit of each byte before shifting right one bit halves every channel
        // without bits spilling between them. With the signed shift, an alpha of 0xFF stays 0xFF,
        // so 0xFF3366CC becomes 0xFF193366.
        circlePoint.setColorFilter((color & 0xfefefefe) >> 1, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Five volume images indexed 0 to 4 by the clamped volume computed in volumeRunnable.
     */
    private static final int[] audioRecordVolumeResource = {R.drawable.icon_audio_record_volume1,
            R.drawable.icon_audio_record_volume2, R.drawable.icon_audio_record_volume3, R.drawable.icon_audio_record_volume4,
            R.drawable.icon_audio_record_volume5};

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Volume polling starts when the view is attached and keeps re-posting itself until
        // onDetachedFromWindow removes it.
        handler.postDelayed(volumeRunnable, 200);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the runnable here stops the 200 ms polling so it does not outlive the view.
        handler.removeCallbacks(volumeRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Recomputes openHeight from the measured height on every measure pass and reports the open or
     * closed height to the keyboard listener each time, so that listener must be set before the
     * first layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        this.openHeight = height - this.hide.getMeasuredHeight();

        if (this.isOpen) {
            this._onKeyboardOpenedListener.open(this.openHeight);
        } else {
            this._onKeyboardOpenedListener.close(this.hideHeight);
        }
    }
}
