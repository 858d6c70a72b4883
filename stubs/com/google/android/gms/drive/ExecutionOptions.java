// Stand-in for Drive's ExecutionOptions and its Builder.
package com.google.android.gms.drive;

public class ExecutionOptions {
    public static final int CONFLICT_STRATEGY_OVERWRITE_REMOTE = 0;
    public static final int CONFLICT_STRATEGY_KEEP_REMOTE = 1;

    final boolean notifyOnCompletion;
    final int conflictStrategy;

    ExecutionOptions(boolean notifyOnCompletion, int conflictStrategy) {
        this.notifyOnCompletion = notifyOnCompletion;
        this.conflictStrategy = conflictStrategy;
    }

    public static class Builder {
        private boolean notifyOnCompletion;
        private int conflictStrategy;

        public Builder setNotifyOnCompletion(boolean notifyOnCompletion) {
            this.notifyOnCompletion = notifyOnCompletion;
            return this;
        }

        public Builder setConflictStrategy(int conflictStrategy) {
            this.conflictStrategy = conflictStrategy;
            return this;
        }

        /**
         * Builds without checks, while the library throws when keep-remote is asked for without
         * completion notifications.
         */
        public ExecutionOptions build() {
            return new ExecutionOptions(notifyOnCompletion, conflictStrategy);
        }
    }
}
