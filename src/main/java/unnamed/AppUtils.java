/* The app log, ranges, closing and the stop hook. */
package unnamed;

import android.content.Context;

import com.garmeza.app.vpn.BpVpnService;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class AppUtils {
    public static File logFile(Context context) {
        return new File(context.getFilesDir(), "vpn.log");
    }

    /* Appends a timestamped line; the lock is the one buildConfig rewrites the file under. */
    public static void log(Context context, String line) {
        String stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()) + " " + line + "\n";
        synchronized (BpVpnService.logLock) {
            try (FileOutputStream out = new FileOutputStream(logFile(context), true)) {
                out.write(stamped.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }
    }

    /* The last 500 lines of the file, "" when it is missing. */
    public static String trimmed(File file) throws IOException {
        if (!file.exists()) {
            return "";
        }
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder();
        for (String line : lines.subList(Math.max(0, lines.size() - 500), lines.size())) {
            text.append(line).append('\n');
        }
        return text.toString();
    }

    public static void onStopped(Context context) {
        StateWidgets.update(context);
    }

    public static Iterable until(int from, int to) {
        return new IntStepRange(from, to - 1, 1);
    }

    /* Closes, adding a close error to cause as suppressed. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
