/*
 * Keeps one pre-built AdWebView ready so an ad can take a view without paying for construction on
 * demand. init() schedules the first creation. acquireWebView() hands out the cached view after
 * pointing its MutableContextWrapper at the caller's context and schedules a replacement, or
 * builds a view on the spot when none can be reused. Creation runs when the main looper is idle,
 * or is posted with a 2000 ms delay from other threads, and a new task is scheduled only while
 * none is queued. webViews weakly tracks the views the pool built so release() and releaseAll()
 * can destroy them, and idleTasks and pendingTasks let releaseAll() withdraw unrun work.
 */
package com.tencent.klevin.ads.widget.webview;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.utils.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class WebViewPool {

    /**
     * Weak references let views that callers drop be collected; destroyWebView and releaseAll skip
     * entries that are already cleared.
     */
    private List<WeakReference<AdWebView>> webViews = new ArrayList<>();
    /**
     * The single ready view, set by createPooledWebView and taken and cleared by acquireWebView.
     */
    private AdWebView cachedWebView = null;
    /**
     * Set by init; releaseAll returns early until it is true.
     */
    private volatile boolean initialized = false;

    private Queue<IdleCreateTask> idleTasks = new LinkedBlockingQueue<>();
    private Queue<CreateWebViewTask> pendingTasks = new LinkedBlockingQueue<>();

    /**
     * Idle handler run by the main looper when its queue empties; queueIdle returns false, so it
     * is unregistered after one run.
     */
    private static class IdleCreateTask implements MessageQueue.IdleHandler {
        private Context context;
        private WeakReference<WebViewPool> poolRef;
        /**
         * Kept so releaseAll can unregister the handler from the same queue it was added to.
         */
        private MessageQueue queue;

        private IdleCreateTask(WebViewPool pool, Context context, MessageQueue queue) {
            this.poolRef = new WeakReference<>(pool);
            this.context = context;
            this.queue = queue;
        }

        @Override
        public boolean queueIdle() {
            WebViewPool webViewPool = poolRef != null ? poolRef.get() : null;
            if (webViewPool != null) {
                webViewPool.createPooledWebView(context);
                // Removing the finished task empties idleTasks again, which lets the next acquire
                // schedule another pre-creation.
                webViewPool.removeIdleTask(this);
            }
            return false;
        }
    }

    private static class CreateWebViewTask implements Runnable {
        private Context context;
        private WeakReference<WebViewPool> poolRef;

        private CreateWebViewTask(WebViewPool pool, Context context) {
            this.poolRef = new WeakReference<>(pool);
            this.context = context;
        }

        @Override
        public void run() {
            try {
                WebViewPool webViewPool = poolRef != null ? poolRef.get() : null;
                if (webViewPool != null) {
                    webViewPool.createPooledWebView(context);
                    webViewPool.removePendingTask(this);
                }
            } catch (Throwable e) {
                KlevinManager.reportException(e);
            }
        }
    }

    private AdWebView newWebView(MutableContextWrapper context) {
        AdWebViewFactory factory = new AdWebViewFactory(context);
        AdWebView webView = factory.create();
        onWebViewCreated(webView);
        return webView;
    }

    private void onWebViewCreated(AdWebView webView) {
        // Intentionally empty.
    }

    private synchronized void removeIdleTask(IdleCreateTask task) {
        if (task != null && idleTasks.contains(task)) {
            idleTasks.remove(task);
        }
    }

    private void removePendingTask(CreateWebViewTask task) {
        if (task != null && pendingTasks.contains(task)) {
            pendingTasks.remove(task);
        }
    }

    private void destroyWebView(AdWebView webView) {
        Iterator<WeakReference<AdWebView>> iterator = webViews.iterator();
        while (iterator.hasNext()) {
            WeakReference<AdWebView> next = iterator.next();
            AdWebView adWebView = next != null ? next.get() : null;
            if (adWebView != null && adWebView == webView) {
                adWebView.destroySafely();
                KlevinLogger.debug("KLEVINSDK_WebViewPool", "releaseWebView: " + adWebView);
                iterator.remove();
            }
        }
    }

    /**
     * Pool views are built over a MutableContextWrapper, so swapping its base context lets one
     * view serve a new context; returns false for any other context, which makes acquireWebView
     * build a fresh view.
     */
    private boolean rebindContext(AdWebView webView, Context context) {
        if (webView != null && webView.getWebView() != null && webView.getWebView().getContext() != null) {
            Context webViewContext = webView.getWebView().getContext();
            if (webViewContext instanceof MutableContextWrapper) {
                ((MutableContextWrapper)webViewContext).setBaseContext(context);
                return true;
            }
        }
        return false;
    }

    private synchronized void createPooledWebView(Context context) {
        // Built over the application context, so a view waiting in the cache refers to no caller
        // context until it is acquired.
        AdWebView newWebView = newWebView(new MutableContextWrapper(context.getApplicationContext()));
        KlevinLogger.debug("KLEVINSDK_WebViewPool", "createNewWebView: " + newWebView);
        if (newWebView != null) {
            webViews.add(new WeakReference<>(newWebView));
            // Replaces any earlier cached view; that earlier view is still tracked in webViews.
            cachedWebView = newWebView;
            KlevinLogger.debug("KLEVINSDK_WebViewPool", "createNewWebView add webview: " + newWebView);
        }
    }

    private void clearWebView(AdWebView webView) {
        if (webView != null) {
            // Loads a blank page to drop the previous ad's content, then detaches the view from
            // its parent layout.
            webView.loadUrl("about:blank");

            View web = webView.getWebView();
            if (web != null) {
                if (web.getParent() != null) {
                    ((ViewGroup) web.getParent()).removeView(web);
                }
            }
        }
    }

    private void schedulePrecreate(Context context) {
        // If a creation task is already queued in either list, this call does nothing.
        if (idleTasks.size() == 0 && pendingTasks.size() == 0) {
            Object task;
            Queue target;
            // On the main thread, creation waits until the main looper has no other messages; on
            // other threads it is posted through ThreadUtils with a 2000 ms delay.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task = new IdleCreateTask(this, context, Looper.myQueue());
                Looper.myQueue().addIdleHandler((MessageQueue.IdleHandler) task);
                target = idleTasks;
            } else {
                task = new CreateWebViewTask(this, context);
                ThreadUtils.postDelayed((Runnable) task, 2000L);
                target = pendingTasks;
            }
            target.add(task);
        }
    }

    public synchronized AdWebView acquireWebView(Context context) {
        AdWebView webView;
        // The cached view is reused only if its context can be rebound to the caller's context; it
        // is then removed from the cache and a replacement is scheduled.
        if (cachedWebView != null && rebindContext(cachedWebView, context)) {
            webView = cachedWebView;
            cachedWebView = null;
            schedulePrecreate(context.getApplicationContext());
        } else {
            // Fallback path: the view is built synchronously on the calling thread and is tracked
            // but never cached.
            KlevinLogger.debug("KLEVINSDK_WebViewPool", "create new webview on current thread");
            webView = newWebView(new MutableContextWrapper(context.getApplicationContext()));
            if (webView != null) {
                rebindContext(webView, context);
                webViews.add(new WeakReference<>(webView));
                KlevinLogger.debug("KLEVINSDK_WebViewPool", "createNewWebView: " + webView);
            }
        }
        KlevinLogger.debug("KLEVINSDK_WebViewPool", "getWebView: " + webView);
        return webView;
    }

    public synchronized void releaseAll() {
        if (!initialized) {
            return;
        }
        // Unrun idle handlers and posted tasks are withdrawn before the destroy pass is posted.
        Iterator<IdleCreateTask> iterator = idleTasks.iterator();
        while (iterator.hasNext()) {
            IdleCreateTask next = iterator.next();
            if (next.queue != null) {
                next.queue.removeIdleHandler(next);
            }
            iterator.remove();
        }
        Iterator<CreateWebViewTask> pendingIterator = pendingTasks.iterator();
        while (pendingIterator.hasNext()) {
            ThreadUtils.removeCallbacks(pendingIterator.next());
            pendingIterator.remove();
        }

        // The destroy pass destroys the cached view, then every tracked view that is still
        // reachable; entries whose views were already collected stay in the list.
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cachedWebView != null) {
                        destroyWebView(cachedWebView);
                        cachedWebView = null;
                    }
                    Iterator<WeakReference<AdWebView>> iterator = webViews.iterator();
                    while (iterator.hasNext()) {
                        WeakReference<AdWebView> next = iterator.next();
                        AdWebView adWebView = next != null ? next.get() : null;
                        if (adWebView != null) {
                            adWebView.destroySafely();
                            KlevinLogger.debug("KLEVINSDK_WebViewPool", "releaseWebViews: " + adWebView);
                            iterator.remove();
                        }
                    }
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    /**
     * Blanks and detaches the view, points its context back at the application context, then
     * destroys it if this pool built it; released views never go back into the cache.
     */
    public synchronized void release(AdWebView webView, Context context) {
        KlevinLogger.debug("KLEVINSDK_WebViewPool", "releaseWebView: " + webView);
        clearWebView(webView);
        Context appContext = context.getApplicationContext();
        rebindContext(webView, appContext);

        destroyWebView(webView);
    }

    /**
     * Only the first call schedules pre-creation; later calls just log.
     */
    public synchronized void init(Context context) {
        KlevinLogger.debug("KLEVINSDK_WebViewPool", "init");
        if (initialized) {
            return;
        }
        schedulePrecreate(context.getApplicationContext());
        initialized = true;
    }
}
