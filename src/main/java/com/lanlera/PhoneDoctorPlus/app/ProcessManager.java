/*
 * Collects the running processes into ProcessInfo objects for callers of getRunningProcesses. The
 * toolbox ps output is read line by line and each row is handed to ProcessInfo, dropping rows it
 * rejects; when that yields nothing, each numeric /proc entry is read from its stat, cmdline and
 * status files and turned into a synthetic row with zeros for the columns it cannot fill, so both
 * sources go through the same parse step.
 */
package com.lanlera.PhoneDoctorPlus.app;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists running processes as ProcessInfo rows. It reads toolbox "ps -P -p -x -c" output where the
 * platform has it, otherwise /proc (only the processes the app may see), written as rows of the same
 * ps layout so ProcessInfo(String) parses both.
 */
public class ProcessManager {

    private static final String TAG = "ProcessManager";

    public static List<ProcessInfo> getRunningProcesses() {
        // An empty list from ps, whether exec failed, toolbox is absent or only a header came
        // back, switches to the /proc scan.
        List<ProcessInfo> list = fromPs();
        if (list.isEmpty())
            list = fromProc();
        return list;
    }

    private static List<ProcessInfo> fromPs() {
        List<ProcessInfo> list = new ArrayList<>();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"toolbox", "ps", "-P", "-p", "-x", "-c"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            boolean header = true;
            while ((line = reader.readLine()) != null) {
                // The first line of ps output is its column header, not a process.
                if (header) {
                    header = false;
                    continue;
                }
                ProcessInfo info = parse(line.trim());
                if (info != null)
                    list.add(info);
            }
            reader.close();
        } catch (IOException e) {
            Log.d(TAG, "no toolbox ps: " + e.getMessage());
        } finally {
            // The child process is destroyed in all cases so it does not outlive the read.
            if (process != null)
                process.destroy();
        }
        return list;
    }

    private static ProcessInfo parse(String row) {
        try {
            // Empty rows and rows ProcessInfo rejects with a runtime exception both become null
            // and are skipped by the callers.
            return row.isEmpty() ? null : new ProcessInfo(row);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static List<ProcessInfo> fromProc() {
        List<ProcessInfo> list = new ArrayList<>();
        File[] dirs = new File("/proc").listFiles();
        // listFiles gives null when /proc cannot be listed, which leaves the result empty.
        if (dirs == null)
            return list;
        for (File dir : dirs) {
            String pidText = dir.getName();
            if (!pidText.matches("\\d+"))
                continue;
            try {
                String stat = readLine(new File(dir, "stat"));
                if (stat == null)
                    continue;
                // pid (comm) state ppid ... ; comm may hold spaces, so split after the last ')'.
                int close = stat.lastIndexOf(')');
                // E.g. "123 (my app) S 1 ..." gives comm "my app", and after the ") " the split
                // gives state "S" and ppid "1"; a line without ')' throws and is skipped by the
                // catch below.
                String comm = stat.substring(stat.indexOf('(') + 1, close);
                String[] rest = stat.substring(close + 2).split(" ");
                String state = rest[0];
                String ppid = rest[1];
                String name = readLine(new File(dir, "cmdline"));
                if (name != null) {
                    // cmdline holds the arguments separated by NUL characters; only the first, the
                    // program name, is kept, and kernel threads, whose cmdline is empty, fall back
                    // to comm.
                    int zero = name.indexOf('\0');
                    if (zero >= 0)
                        name = name.substring(0, zero);
                }
                if (name == null || name.trim().isEmpty())
                    name = comm;
                // Whitespace becomes '_' so the name stays one field when the row is split on
                // spaces.
                name = name.trim().replaceAll("\\s+", "_");
                int uid = readUid(new File(dir, "status"));
                if (uid < 0)
                    continue;
                // user pid ppid vsize rss prio nice rtprio sched pcy wchan pc state name (u:0, s:0)
                String row = userName(uid) + " " + pidText + " " + ppid + " 0 0 0 0 0 0 fg 0 0 " + state + " " + name
                        + " (u:0, s:0)";
                ProcessInfo info = parse(row);
                if (info != null)
                    list.add(info);
            } catch (RuntimeException ignored) {
                // the process ended while it was read
            }
        }
        return list;
    }

    /** Android's user name for a uid: "u0_a12" for app uids, "system", "root", else the number. */
    static String userName(int uid) {
        // E.g. uid 1010045 gives userId 10 and appId 10045, so "u10_a45"; 10012 gives "u0_a12",
        // 1000 "system", 0 "root", and 2000 is returned as "2000".
        int userId = uid / 100000;
        int appId = uid % 100000;
        if (appId >= 10000 && appId < 20000)
            return "u" + userId + "_a" + (appId - 10000);
        if (appId == 0)
            return "root";
        if (appId == 1000)
            return "system";
        return Integer.toString(uid);
    }

    private static int readUid(File status) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(status));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Uid:"))
                    return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
            }
        } catch (IOException | RuntimeException ignored) {
        } finally {
            close(reader);
        }
        return -1;
    }

    private static String readLine(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            // Only the first line is read; any read failure returns null, which the callers treat
            // as nothing to use.
            return reader.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            close(reader);
        }
    }

    private static void close(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
    }
}
