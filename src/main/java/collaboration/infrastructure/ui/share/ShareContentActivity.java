/*
 * Shows an editable share text for one of two social platforms and sends it when the text button
 * in the title bar is tapped. The launching intent picks the platform with the boolean extra
 * "type": true for LinkedIn, false or absent for Sina Weibo. It also supplies the text and, used
 * only on the Weibo path, an image path. onCreate builds the screen and the send button, and the
 * click handler checks the length and hands off to sharSina or shareLinkedIn. Each of those
 * authorizes first when the platform account is not yet valid, and shares only after authorization
 * completes.
 */
package collaboration.infrastructure.ui.share;

import android.common.DensityUtils;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.linkedin.LinkedIn;
import cn.sharesdk.sina.weibo.SinaWeibo;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.R;

import java.util.HashMap;

/**
 * 类描述： 分享文章内容
 */
public class ShareContentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_share);
        Intent i = getIntent();
        final boolean type = i.getBooleanExtra("type", false);
        final EditText editText = (EditText) findViewById(R.id.editText);
        String text = i.getStringExtra("shareText");
        editText.setText(text);
        // Only sharSina uses the image; LinkedIn shares the text with fixed app strings and links
        // instead.
        final String imagePath = i.getStringExtra("imagePath");
        mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setVisibility(View.VISIBLE);
        // The same flag that picks the share method also picks the title string, so the title
        // always matches the platform the text will go to.
        mAbTitleBar.setTitleText(getString(type ? R.string.share_linkedin_type : R.string.share_sinawebo_type));
        mAbTitleBar.setLogo(R.drawable.btn_iface_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleTextMargin(10, 0, 0, 0);
        mAbTitleBar.setBackgroundResource(R.drawable.actionbar_iface_bg);

        final TextView right = new TextView(ShareContentActivity.this);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // Leaves 40dp of right padding after the label, converted to pixels for this screen's
        // density.
        right.setPadding(0, 0, DensityUtils.dp2px(40), 0);
        right.setLayoutParams(tvParams);
        right.setText(R.string.share_title_send);
        right.setTextColor(getResources().getColor(R.color.login_info_text));
        // The single-argument setTextSize takes scaled pixels, so 18 means 18sp.
        right.setTextSize(18);
        // Any view already on the right of the title bar is removed first, so the send label is
        // the only right view.
        mAbTitleBar.clearRightView();
        mAbTitleBar.addRightView(right);

        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String shareText = editText.getText().toString();
                // The limit is inclusive: 140 characters are sent, while 141 shows the limit toast
                // and keeps the screen open. An empty text passes this check and is shared.
                if (shareText != null && shareText.length() <= 140) {
                    if (type) {
                        shareLinkedIn(shareText);
                    } else {
                        sharSina(shareText, imagePath);
                    }

                    // The activity closes as soon as the share or authorization request is
                    // started. Results arrive later through the platform listener, which still
                    // refers to this activity.
                    finish();

                } else if (shareText.length() > 140) {
                    Toast.makeText(ShareContentActivity.this, R.string.share_number_text, Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    /**
     * 类描述： 新浪微博分享
     */
    public void sharSina(final String shareText, final String imagePath) {
        SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
        sp.text = shareText;
        sp.imagePath = imagePath;

        // isValid picks the path: when false, the share waits on authorize() and is sent only from
        // onComplete; when true, it is sent at once.
        final Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
        if (!weibo.isValid()) {
            weibo.setPlatformActionListener(new PlatformActionListener() {
                @Override
                public void onComplete(Platform arg0, int arg1,
                                       HashMap<String, Object> arg2) {
                    // 授权成功后，重新调用分享
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // runOnUiThread puts the toast and the share on the UI thread,
                            // whatever thread the callback arrives on.
                            Toast.makeText(ShareContentActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
                            // The authorization listener is replaced before share(), so the
                            // share's result goes to ShareActionCallback and not back to this
                            // anonymous listener.
                            weibo.setPlatformActionListener(new ShareActionCallback(ShareContentActivity.this, R.drawable.notification_start, getString(R.string.app_name)));
                            weibo.share(sp);
                        }
                    });
                }

                @Override
                public void onError(Platform arg0, int arg1, Throwable arg2) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ShareContentActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // A cancelled authorization ends quietly, with no toast and no share.
                @Override
                public void onCancel(Platform arg0, int arg1) {
                }
            });
            // 获取授权
            weibo.authorize();
        } else {
            weibo.setPlatformActionListener(new ShareActionCallback(this, R.drawable.notification_start, getString(R.string.app_name)));
            weibo.share(sp);
        }

    }

    /**
     * 类描述： linkedIn分享
     */
    public void shareLinkedIn(final String shareText) {
        // The app name becomes the title and a fixed string the comment, and one link string
        // serves as both title URL and URL. The user's text is the body.
        LinkedIn.ShareParams linkedIn = new LinkedIn.ShareParams();
        linkedIn.title = getString(R.string.app_name);
        linkedIn.text = shareText;
        linkedIn.comment = getString(R.string.share_title);
        linkedIn.setTitleUrl(getString(R.string.share_conncation));
        linkedIn.setUrl(getString(R.string.share_conncation));
        final Platform linked = ShareSDK.getPlatform(this, LinkedIn.NAME);
        // Same two-path flow as sharSina: an unauthorized account shares only after onComplete, an
        // authorized one shares at once.
        if (!linked.isValid()) {

            linked.setPlatformActionListener(new PlatformActionListener() {
                @Override
                public void onComplete(Platform arg0, int arg1,
                                       HashMap<String, Object> arg2) {
                    // 授权成功后，重新调用分享
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ShareContentActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
                            linked.setPlatformActionListener(new ShareActionCallback(ShareContentActivity.this, R.drawable.notification_start, getString(R.string.app_name)));
                            linked.share(linkedIn);
                        }
                    });
                }

                @Override
                public void onError(Platform arg0, int arg1, Throwable arg2) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ShareContentActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // A cancelled LinkedIn authorization drops the share without feedback.
                @Override
                public void onCancel(Platform arg0, int arg1) {
                }
            });
            // 获取授权
            linked.authorize();
        } else {
            linked.setPlatformActionListener(new ShareActionCallback(this, R.drawable.notification_start, getString(R.string.app_name)));
            linked.share(linkedIn);
        }
    }
}
