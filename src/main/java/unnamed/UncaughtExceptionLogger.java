/*
 * Logs the thread's name and the throwable when an uncaught exception ends a thread using this
 * handler.
 */
package unnamed;

final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        SessionManager.logger.errorMessage("initialize", "Thread = %s", thread.getName());
        SessionManager.logger.error("initialize", throwable);
    }
}
