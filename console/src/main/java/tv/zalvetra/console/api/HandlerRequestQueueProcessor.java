/*
 * Runs queued requests one at a time on a Handler's thread by posting a drain task that takes the
 * head of the queue, runs it, and re-posts itself while requests remain and processing is on. A
 * busy flag, set before each request runs and cleared only by onRequestFinished, holds back the
 * next request, and while it is set the drain task keeps re-posting itself. A new drain task is
 * posted only when none is marked scheduled. The queue's own monitor guards the list and flags,
 * and the caller's lock is held for each drain step.
 */
package tv.zalvetra.console.api;

import android.os.Handler;

import java.util.LinkedList;
import java.util.List;

class HandlerRequestQueueProcessor extends RequestFactory.RequestQueueProcessor {

    private final Handler handler;
    private final List<Runnable> requestQueue = new LinkedList<Runnable>();
    /**
     * Supplied by the caller and held for the whole drain step, so other code that synchronizes on
     * the same object cannot interleave with taking and starting a request.
     */
    private final Object lock;
    /**
     * Starts true, so requests added before any processRequests call are drained straight away.
     */
    private boolean processingRequests = true;
    /**
     * Set by the drain task just before a request runs and cleared only by onRequestFinished;
     * while it is true no further request starts.
     */
    private boolean busy;
    /**
     * True while a drain task is posted or running; addToQueue and processRequests post a new one
     * only when it is false.
     */
    private boolean scheduled;

    public HandlerRequestQueueProcessor(RequestFactory factory, Handler handler, Object lock) {
        super(factory);
        if (null == handler) {
            throw new NullPointerException();
        }
        if (null == lock) {
            throw new NullPointerException();
        }
        this.handler = handler;
        this.lock = lock;
    }

    @Override
    public boolean isProcessingRequests() {
        return processingRequests;
    }

    @Override
    public void processRequests(boolean processRequests) {
        synchronized (requestQueue) {
            this.processingRequests = processRequests;
            // Turning processing on posts a drain only if none is scheduled; turning it off
            // removes the posted drain, so requests stay queued until it is turned on again.
            if (processingRequests && !scheduled) {
                scheduled = true;
                handler.post(drainRunnable);
            } else if (!processingRequests) {
                handler.removeCallbacks(drainRunnable);
                scheduled = false;
            }
        }
    }

    @Override
    public void processAllRequests() {
        // Already handled by Handler.
    }

    @Override
    public void addToQueue(Runnable request) {
        synchronized (requestQueue) {
            requestQueue.add(request);
            if (processingRequests && !scheduled) {
                scheduled = true;
                handler.post(drainRunnable);
            }
        }
    }

    @Override
    public void clearQueue() {
        synchronized (requestQueue) {
            // Only requests not yet started are dropped; a request already running keeps busy set
            // until onRequestFinished.
            requestQueue.clear();
        }
    }

    @Override
    protected void processRequest(Runnable request) {
        // Runs inline on the thread that executes the drain task, which is the handler's thread.
        request.run();
    }

    /**
     * Must be called once the current request is done; until then the drain task keeps re-posting
     * itself and the next request does not start.
     */
    public void onRequestFinished() {
        busy = false;
    }

    private Runnable drainRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                // Instead of blocking, the task re-posts itself and checks again on a later turn
                // of the handler's message loop.
                if (busy) {
                    handler.post(this);
                    return;
                }
                Runnable r = null;
                synchronized (requestQueue) {
                    if (requestQueue.size() > 0) {
                        r = requestQueue.remove(0);
                    }
                }
                if (null != r) {
                    // Set before running, so a request that finishes synchronously can call
                    // onRequestFinished inside processRequest and leave busy false afterwards.
                    busy = true;
                    processRequest(r);
                }
                synchronized (requestQueue) {
                    // Example: with two requests queued, the first step runs one, sees one left
                    // and re-posts; later steps wait on busy, then run the second, find the queue
                    // empty and clear scheduled so the next addToQueue posts afresh.
                    if (processingRequests && requestQueue.size() > 0) {
                        handler.post(this);
                    } else {
                        scheduled = false;
                    }
                }
            }
        }
    };

}
