/*
 * Collects state info on a daemon thread while a caller waits for it for a bounded time. run
 * merges each map from StateInfoUtil.getAllStateInfo into a shared map under its lock, checking an
 * abort flag after each entry. getResult joins with a timeout, counts consecutive timeouts in a
 * counter shared by all instances, aborts the thread on timeout, and returns a copy of whatever
 * was merged so far.
 */
package com.fennerix.heartbeat.impl;

import com.fennerix.customer.StateInfoUtil;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.BundleContext;

public class StateInfoCollector extends Thread
{
    private static final Logger s_logger = LoggerFactory.getLogger(StateInfoCollector.class);

    /**
     * Counts getResult timeouts in a row across all instances; a completed collection resets it to
     * zero.
     */
    private static AtomicInteger s_numFailedCollections = new AtomicInteger(0);

    private final BundleContext m_ctx;
    private final boolean m_minimizeDelay;
    /**
     * Guarded by its own monitor, because the collector thread writes it while getResult copies
     * it.
     */
    private final Map<String,Object> m_props = new HashMap<>();

    private volatile boolean m_aborted = false;
    private volatile boolean m_done = false;

    public StateInfoCollector(BundleContext ctx, boolean minimizeDelay)
    {
        super("state-info-collector");
        setDaemon(true);
        m_ctx = ctx;
        m_minimizeDelay = minimizeDelay;
    }

    @Override
    public void run()
    {
        for (Map.Entry<String,Map<String,Object>> stateInfo : StateInfoUtil.getAllStateInfo(m_ctx, m_minimizeDelay).entrySet()) {
            synchronized (m_props) {
                // Keys repeated across entries keep the value from the later entry.
                m_props.putAll(stateInfo.getValue());
            }
            if (m_aborted) {
                // an aborted collection is never marked as done
                return;
            }
        }
        m_done = true;
    }

    /**
     * Abort this thread
     */
    public void abort()
    {
        m_aborted = true;
        // The interrupt can wake a blocking call, but run returns only after the current entry is
        // merged.
        interrupt();
    }

    public boolean isDone()
    {
        return m_done;
    }

    private void threadDump() {
        try
        {
            final Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();

            for (Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet())
            {
                Thread thread = entry.getKey();
                String threadDump = "\"" + thread.getName() + "\"" + " ID:" + thread.getId() + " prio:" + thread.getPriority()
                        + " " + thread.getState();

                for (StackTraceElement stack : entry.getValue()){
                    threadDump += "\n" + "    at " + stack;
                }
                s_logger.info(threadDump);
            }
            s_logger.debug("Thread dump logged for " + allStackTraces.size() + " live threads");
        }
        catch (Exception e){
            s_logger.debug("Thread dump failed", e);
        }
    }

    public Map<String,Object> getResult(long millis)
    throws InterruptedException
    {
        long startTime = System.currentTimeMillis();
        // A timeout of zero waits without limit, and a negative one throws
        // IllegalArgumentException.
        join(millis);
        long endTime = System.currentTimeMillis();
        if (!isDone()) {
            final int numFailed = s_numFailedCollections.incrementAndGet();
            s_logger.debugp("Collection of StateInfo not completed (waited " + (endTime-startTime) + " ms)").p("numFailed", numFailed).log();
            // A thread dump is logged at 10, 20, 30 failures in a row, while a count of 15 logs
            // none.
            if (numFailed >= 10 && (numFailed % 10) == 0) {
                // Looks like something is blocking us, so do a thread dump
                threadDump();
            }
            abort();
        }
        else {
            s_numFailedCollections.set(0);
        }
        // After a timeout this copy can be partial; the collector thread may still write m_props,
        // because abort only sets a flag and interrupts, but never the copy.
        synchronized (m_props) {
            return new HashMap<>(m_props);
        }
    }
}
