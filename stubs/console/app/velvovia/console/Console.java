// The device console (stand-in for the phone and the page): launches MainActivity under Robolectric
// and reads lines from standard input. A JSON line is what the page posts to window.ipc; the verbs
// (see README) do the phone's part. It prints what the app shows. Run: see README.
package app.velvovia.console;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public final class Console {
    private Console() {
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(ConsoleSession.class);
        result.getFailures().forEach(f -> System.out.println("console failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
