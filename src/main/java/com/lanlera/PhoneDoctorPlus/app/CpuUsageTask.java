/*
 * Runs `top` once on a new thread, limited to processCount rows. It finds the CPU and name columns
 * in the header and reports a map from process name to integer CPU percent as CollectionType.CPU.
 * Any exception during reading or parsing ends in an empty map being reported instead.
 */
package com.lanlera.PhoneDoctorPlus.app;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CpuUsageTask implements CollectionDataTask {

  private List<List<String>> allList;
  private int processCount;
  private volatile AsyncTask.Status status;
  private ExecuteCallback callback;

  public CpuUsageTask(int processCount, ExecuteCallback callback) {
    allList = new ArrayList<List<String>>();
    status = AsyncTask.Status.PENDING;
    this.processCount = processCount;
    this.callback = callback;
  }

  /**
   * Collects every stdout line of the command. On an exception it returns an empty list. Either
   * way the finally block closes the three streams and destroys the process.
   */
  private ArrayList<String> getCpuUsage() {
    ArrayList<String> data = new ArrayList<String>();
    java.lang.Process process = null;
    String cmd = "top -m " + processCount + " -d 10 -n 1";
    try {
      process = Runtime.getRuntime().exec(cmd);
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      int read = 0;
      String line = reader.readLine();
      while (line != null) {
        Log.e("Output " + read, line);
        // Trimming keeps column indexes aligned: a line with leading spaces would otherwise split
        // into an empty first token.
        data.add(line.trim());
        line = reader.readLine();
      }
      process.waitFor();
      return data;
    } catch (Exception e) {
      e.printStackTrace();
      return new ArrayList<String>();
    } finally {
      if (process != null) {
        closeQuietly(process.getOutputStream());
        closeQuietly(process.getInputStream());
        closeQuietly(process.getErrorStream());
        process.destroy();
      }
    }
  }

  private static void closeQuietly(java.io.Closeable closeable) {
    try {
      closeable.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Status becomes FINISHED only when a callback is present.
   */
  private void onSuccess(Map<String, Integer> map) {
    if (callback != null) {
      status = AsyncTask.Status.FINISHED;
      callback.onSuccess(CollectionType.CPU, map);
    }
  }

  /**
   * The header is the first line with one token containing "cpu" and one containing "name",
   * case-insensitively. Example: "PID USER PR NI CPU% S #THR VSS RSS PCY Name" gives cpuIndex 4,
   * processNameIndex 10 and startIndex on the next line. With no header found, both indexes and
   * startIndex stay 0.
   */
  private void processData(List<String> list) {
    int cpuIndex = 0;
    int processNameIndex = 0;
    int startIndex = 0;

    if (list.size() > 0) {
      boolean foundCpu = false;
      boolean foundProcessName = false;
      for (int i = 0; i < list.size(); i++) {
        String[] tmp = list.get(i).split("\\s+");
        for (int j = 0; j < tmp.length; j++) {
          if (tmp[j].toLowerCase().contains("cpu")) {
            cpuIndex = j;
            foundCpu = true;
          }
          if (tmp[j].toLowerCase().contains("name")) {
            processNameIndex = j;
            foundProcessName = true;
          }
          if (foundCpu && foundProcessName) {
            break;
          }
        }
        if (foundCpu && foundProcessName) {
          startIndex = i + 1;
          break;
        }
      }

    }
    Map<String, Integer> usageMap = new HashMap<String, Integer>();
    // Example row: "1234 u0_a12 10 -10 5% S 20 1G 50M fg com.example" maps "com.example" to 5. A
    // non-numeric CPU cell throws NumberFormatException, which execute catches and answers with an
    // empty map. A name seen twice keeps the later row's value.
    for (int i = startIndex; i < list.size(); i++) {
      String[] tmp = list.get(i).split("\\s+");
      if (cpuIndex >= tmp.length) {
        continue;
      }
      int usage = Integer.parseInt(tmp[cpuIndex].replace("%", ""));
      // For rows too short to reach the name column, the last token is used as the name.
      if (processNameIndex >= tmp.length) {
        usageMap.put(tmp[tmp.length - 1], usage);
      } else {
        usageMap.put(tmp[processNameIndex], usage);
      }
    }
    onSuccess(usageMap);
  }

  @Override
  public void execute() {
    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          status = AsyncTask.Status.RUNNING;
          ArrayList<String> data = getCpuUsage();
          processData(data);
        } catch (Exception e) {
          e.printStackTrace();
          onSuccess(new HashMap<String, Integer>());
        }
      }
    });
    thread.start();
  }

  @Override
  public AsyncTask.Status getStatus() {
    return status;
  }
}
