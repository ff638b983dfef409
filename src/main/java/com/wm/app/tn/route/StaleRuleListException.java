package com.wm.app.tn.route;

import com.wm.app.tn.err.WrappedException;

/**
 * Indicates an attempt to update or add a list of rules,
 * but this operation would overwrite or otherwise clobber a newer version of the rule list.
 */
public class StaleRuleListException extends WrappedException {

    /**
     * Thrown by RROperations.add; RoutingRuleStore.add reloads the list before rethrowing it.
     */
    public StaleRuleListException(String msg) {
        super(msg);
    }
}
