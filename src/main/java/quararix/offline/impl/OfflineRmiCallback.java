/*
 * Runs a subclass's replay step at most once per current offline RMI record: callback() calls
 * callbackInternal() only when that record lacks a "callbacked" flag and this instance is under
 * the generator's maxCrossJoin. It then marks the record and puts the generator's request and
 * session back into the state module.
 */
package quararix.offline.impl;

import java.io.IOException;

import javax.servlet.ServletException;

import quararix.offline.OfflineModule;

public abstract class OfflineRmiCallback {
    protected int callCount = 0;
    private final OfflineGenerator generator;
    public OfflineRmiCallback(OfflineGenerator generator) {
        this.generator = generator;
    }
    protected abstract void callbackInternal() throws ServletException, IOException;
    public final void callback() throws ServletException, IOException {
        if(!this.generator.json_offline_current_rmis.has("callbacked")) {
            // callCount is incremented each time this check is reached, including when it fails,
            // so it counts attempts rather than completed runs.
            if (callCount++ < this.generator.maxCrossJoin) {
                this.callbackInternal();
                this.generator.json_offline_current_rmis.put("callbacked",true);
                OfflineModule.getInstance().getStateModule().setRequest(this.generator.request);
                OfflineModule.getInstance().getStateModule().setSession(this.generator.session);
            }
        }
    }
}
