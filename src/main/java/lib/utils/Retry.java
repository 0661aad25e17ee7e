/*
 * Runs a callable on a background thread until it succeeds or the attempts run out, and reports
 * the outcome through a Boolean task.
 */
package lib.utils;

import bolts.Task;
import bolts.TaskCompletionSource;

import java.util.concurrent.Callable;

public class Retry {

    /**
     * Gives true after the first call that does not throw, or false once retries attempts have all
     * thrown; retries of zero or less gives false without calling. With retries 3 and two
     * failures, the third call succeeds and the result is true.
     */
    public static Task<Boolean> start(final Callable callable, final int retries, final int intervalMs) {

        final TaskCompletionSource<Boolean> task=new TaskCompletionSource<>();

        Task.callInBackground(new Callable<Object>() {
                    int _count=retries;
                    @Override
                    public Object call() throws Exception {
                        // The completed check ends the loop after a success.
                        while (--_count>=0 && !task.getTask().isCompleted()) {
                            try {
                                callable.call();
                                task.setResult(true);
                            }
                            catch (Exception exception) {

                            }
                            // The sleep also follows the successful call, but the task is already
                            // completed by then.
                            Thread.sleep(intervalMs);
                        }
                        if (!task.getTask().isCompleted()){
                            task.setResult(false);
                        }
                        return null;
                    }
                });

        return task.getTask();
    }

}
