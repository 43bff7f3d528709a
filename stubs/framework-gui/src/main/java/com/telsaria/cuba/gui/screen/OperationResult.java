/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen;

/** The result of an operation that may finish later (closing a screen), with follow-up actions. */
public interface OperationResult extends com.telsaria.cuba.gui.util.OperationResult {

    Status getStatus();

    @Override
    OperationResult then(Runnable runnable);

    OperationResult otherwise(Runnable runnable);

    static OperationResult success() {
        return new Simple(Status.SUCCESS);
    }

    static OperationResult fail() {
        return new Simple(Status.FAIL);
    }

    enum Status {
        SUCCESS, FAIL, UNKNOWN
    }

    final class Simple implements OperationResult {
        private final Status status;

        public Simple(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public OperationResult then(Runnable runnable) {
            if (status == Status.SUCCESS) {
                runnable.run();
            }
            return this;
        }

        @Override
        public OperationResult otherwise(Runnable runnable) {
            if (status == Status.FAIL) {
                runnable.run();
            }
            return this;
        }
    }
}
