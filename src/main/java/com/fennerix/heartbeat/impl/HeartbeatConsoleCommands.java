/*
 * Exposes console commands that forward to a HeartbeatService. The two heartbeat overloads trigger
 * an extra heartbeat, with a fixed or given reason, and the two heartbeatInterval overloads read
 * or set the scheduled interval in minutes. bind must run before any command, since every command
 * dereferences the bound service.
 */
package com.fennerix.heartbeat.impl;

import com.fennerix.heartbeat.HeartbeatService;

import org.apache.felix.service.command.Descriptor;
import org.osgi.framework.InvalidSyntaxException;

public class HeartbeatConsoleCommands {
    /**
     * Stays null until bind supplies the service.
     */
    private HeartbeatService heartbeatService = null;
    
    @Descriptor("Trigger an extra heartbeat")
    public void heartbeat() throws InvalidSyntaxException {
        heartbeatService.heartbeat("Console command");
    }
    
    
    @Descriptor("Trigger an extra heartbeat with a provided reason")
    public void heartbeat(
            @Descriptor("Description of why heartbeat was triggered") String reason) 
                    throws InvalidSyntaxException {
        heartbeatService.heartbeat(reason);
    }
    
    @Descriptor("Get interval for scheduled heartbeats")
    public int heartbeatInterval() {
        return heartbeatService.getHeartbeatInterval();
    }
    
    @Descriptor("Set interval for scheduled heartbeats")
    public void heartbeatInterval(
            @Descriptor("Interval between heartbeats (in minutes)") int interval) {
        heartbeatService.setHeartbeatInterval(interval);
    }

    protected void bind(HeartbeatService heartbeatService) {
        this.heartbeatService = heartbeatService;
    }
}
