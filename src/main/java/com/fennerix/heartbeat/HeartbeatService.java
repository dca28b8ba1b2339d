package com.fennerix.heartbeat;

/**
 * Service for sending heartbeats to the backend.
 */
public interface HeartbeatService {

    /**
     * Request send of heartbeat.
     *
     * @param reason Description of why heartbeat was triggered
     */
    void heartbeat(String reason);
    
    /**
     * Request send of heartbeat directly.
     * 
     * @param reason Description of why heartbeat was triggered
     * @param scheduled whether this is a scheduled heartbeat; others collect state info quickly
     * @param forced whether to abort a heartbeat still being sent instead of skipping this one
     */
    void heartbeatDirect(String reason, boolean scheduled, boolean forced);
    
    /**
     * Get interval for scheduled heartbeats.
     * 
     * @return interval between heartbeats in minutes
     */
    public int getHeartbeatInterval();
    
    /**
     * Set interval for scheduled heartbeats.
     * 
     * @param minutes interval between heartbeats in minutes
     */
    public void setHeartbeatInterval(int minutes);
}
