/*
 * Runs the interactive reward ad on top of the web ad page. The close button starts as skip, and a
 * missing template URL is filled from ConfigService by template. The reward is granted once,
 * either by a timer posted at the first show or by an ad_reward event from the page. Closing
 * before the reward reports a skip, and the pending timer is removed on destroy.
 */
package com.tencent.klevin.ads.view;

import android.text.TextUtils;

import com.tencent.klevin.R;
import com.tencent.klevin.ad.impl.RewardAdImpl;
import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.widget.webview.AdEvent;
import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.config.ConfigService;
import com.tencent.klevin.listener.AdListener;
import com.tencent.klevin.utils.ThreadUtils;

import org.json.JSONObject;

/**
 * 互动激励广告页（10005）：在网页模板中互动，展示满 adRewardDuration 秒或模板上报奖励后发放奖励
 */
public class InteractiveActivity extends InterstitialWebAdActivity {

    /**
     * Set by the first notifyReward. It decides whether closing reports a skip.
     */
    private boolean rewarded;

    private final Runnable rewardTask = new Runnable() {
        @Override
        public void run() {
            notifyReward();
        }
    };

    @Override
    protected void showAd() {
        closeView.setText(R.string.klevin_ad_skip);
        ConfigService configService = ServiceRouter.getInstance().getService(ConfigService.class);
        if (TextUtils.isEmpty(adInfo.getWebTemplateUrl()) && configService != null) {
            // The template URL is filled only when the ad carries none and a ConfigService is
            // registered, before super.showAd fetches the template.
            adInfo.setWebTemplateUrl(configService.getString("template_url", adInfo.getTemplate()));
        }
        super.showAd();
    }

    @Override
    protected void notifyShow() {
        // Checking shown first stops a second show event from posting the reward timer again.
        if (shown) {
            return;
        }
        super.notifyShow();
        // The delay is adRewardDuration seconds from the intent, defaulting to 30, so 30 gives
        // 30000 ms.
        ThreadUtils.postDelayed(rewardTask, getIntent().getIntExtra("adRewardDuration", 30) * 1000L);
    }

    private void notifyReward() {
        // Both the timer and the page event land here. rewarded turns the later one into a no-op,
        // and the button switches to close.
        if (rewarded) {
            return;
        }
        rewarded = true;
        closeView.setText(R.string.klevin_ad_close);
        RewardAd.RewardAdListener listener = RewardAdImpl.getLastShownListener();
        if (listener != null) {
            listener.onReward();
        }
    }

    @Override
    public boolean handleEvent(AdEvent adEvent, JSONObject result) {
        // ad_reward is handled here. Every other event type goes to the web page's handler.
        if ("ad_reward".equals(adEvent.getType())) {
            notifyReward();
            return true;
        }
        return super.handleEvent(adEvent, result);
    }

    @Override
    protected void onCloseClick() {
        if (!rewarded) {
            RewardAdActivity.notifySkip(adInfo);
        }
        super.onCloseClick();
    }

    @Override
    protected AdListener getListener() {
        return RewardAdImpl.getLastShownListener();
    }

    @Override
    protected void clearListener() {
        RewardAdImpl.clearLastShownListener();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending task before teardown keeps a reward from firing after the page is
        // gone.
        ThreadUtils.removeCallbacks(rewardTask);
        super.onDestroy();
    }
}
