// Stand-in for Drive's ExecutionOptions and its Builder; conflict strategy 0 overwrites the remote
// file, 1 keeps it.
package com.google.android.gms.drive;

public class ExecutionOptions {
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

        public ExecutionOptions build() {
            return new ExecutionOptions(notifyOnCompletion, conflictStrategy);
        }
    }
}
