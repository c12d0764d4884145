package fntd.core.output;

import java.util.concurrent.CountDownLatch;

import javax.swing.SwingWorker;

/**
 * Console output of the workflow: messages by verbosity level, warnings, errors and a one-line
 * progress display. An instance runs a thread that shows the progress of a CountDownLatch.
 */
public class FNTDoutput {

    /** Messages with a level above this are not printed. */
    public static int verbosity = 1;

    private static final int PROGRESS_BAR_WIDTH = 40;
    private static final char[] SPINNER = {'|', '/', '-', '\\'};

    private Thread progressThread;

    public static void message(String message, int level) {
        if (level <= verbosity) System.out.println(message);
    }

    public static void warning(String message) {
        System.out.println("Warning: " + message);
    }

    public static void error(String message) {
        System.err.println("Error: " + message);
    }

    /** Starts a line that finishMessage ends. */
    public static void startMessage(String message) {
        System.out.print(message);
        System.out.flush();
    }

    /**
     * @param sameLine true if nothing was printed since startMessage, so "done" ends its line
     */
    public static void finishMessage(boolean sameLine) {
        System.out.println(sameLine ? " done." : "...done.");
    }

    public static void updateProgress(double fraction) {
        printProgress(fraction, ' ');
    }

    /**
     * @param spinner 1..4, the state of the spinner shown behind the bar
     */
    public static void updateProgress(double fraction, int spinner) {
        printProgress(fraction, SPINNER[(spinner - 1) & 3]);
    }

    public static void finishProgress() {
        printProgress(1.0, ' ');
        System.out.println();
    }

    private static synchronized void printProgress(double fraction, char spinner) {
        fraction = Math.max(0, Math.min(1, fraction));
        int filled = (int) Math.round(fraction * PROGRESS_BAR_WIDTH);
        StringBuilder sb = new StringBuilder("\r[");
        for (int i = 0; i < PROGRESS_BAR_WIDTH; i++) sb.append(i < filled ? '#' : ' ');
        sb.append(String.format("] %3d%% %c", Math.round(fraction * 100), spinner));
        System.out.print(sb);
        System.out.flush();
    }

    public void startProgressThread(CountDownLatch latch, int total) {
        startProgressThread(latch, total, null);
    }

    /**
     * Shows the progress of the latch until stopProgressThread is called.
     *
     * @param worker if not null, its "progress" property follows the latch (0..100)
     */
    public void startProgressThread(CountDownLatch latch, int total, SwingWorker<?, ?> worker) {
        progressThread = new Thread(() -> {
            int spinner = 1;
            int lastPercent = -1;
            while (!Thread.currentThread().isInterrupted()) {
                double fraction = total > 0 ? (double) (total - latch.getCount()) / total : 1.0;
                updateProgress(fraction, spinner);
                spinner = spinner % 4 + 1;
                int percent = (int) (fraction * 100);
                if (worker != null && percent != lastPercent) {
                    worker.firePropertyChange("progress", lastPercent, percent);
                    lastPercent = percent;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "FNTD progress");
        progressThread.setDaemon(true);
        progressThread.start();
    }

    public void stopProgressThread() {
        if (progressThread == null) return;
        progressThread.interrupt();
        try {
            progressThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        progressThread = null;
        finishProgress();
    }
}
