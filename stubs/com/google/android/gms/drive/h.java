// Stand-in for Drive's ExecutionOptions; Builder a_2: a(boolean) = setNotifyOnCompletion,
// a(int) = setConflictStrategy (0 overwrite remote, 1 keep remote), b() = build.
package com.google.android.gms.drive;

public class h {
    final boolean notifyOnCompletion;
    final int conflictStrategy;

    h(boolean notifyOnCompletion, int conflictStrategy) {
        this.notifyOnCompletion = notifyOnCompletion;
        this.conflictStrategy = conflictStrategy;
    }

    public static class a_2 {
        private boolean notifyOnCompletion;
        private int conflictStrategy;

        public a_2 a(boolean notifyOnCompletion) {
            this.notifyOnCompletion = notifyOnCompletion;
            return this;
        }

        public a_2 a(int conflictStrategy) {
            this.conflictStrategy = conflictStrategy;
            return this;
        }

        public h b() {
            return new h(notifyOnCompletion, conflictStrategy);
        }
    }
}
