package com.raltatro.athome.weatherstation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a stand-in of stubs/ (a single-file Java program) as its own process and keeps the lines
 * it prints.
 */
public class StandIn implements AutoCloseable {

    public static final String STATION = "stubs/station/WeatherStation.java";
    public static final String CLOUD = "stubs/cloud/Cloud.java";
    public static final String GOOGLE = "stubs/google/GoogleApis.java";


    private final Process mProcess;
    private final Writer mInput;
    private final List<String> mLines = new ArrayList<>();

    /** Starts the program and waits for its first line, which says that it serves. */
    public StandIn(String program, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), program));
        command.addAll(Arrays.asList(args));
        mProcess = new ProcessBuilder(command).redirectErrorStream(true).start();
        mInput = new OutputStreamWriter(mProcess.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(mProcess.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("[" + new File(program).getName() + "] " + line);
                    synchronized (mLines) {
                        mLines.add(line);
                    }
                }
            } catch (IOException ignored) {
            }
        }, "station-output");
        reader.setDaemon(true);
        reader.start();
        waitForLine("", 30_000);
    }

    /** Sends a command line, such as "indoor 22,50,1000,1500,70". */
    public void command(String line) throws IOException {
        mInput.write(line + "\n");
        mInput.flush();
    }

    /** @return the first printed line containing the text, or null after the timeout */
    public String waitForLine(String text, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1_000_000;
        while (true) {
            synchronized (mLines) {
                for (String line : mLines) {
                    if (line.contains(text)) return line;
                }
            }
            if (System.nanoTime() > end) return null;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    public int countLines(String text) {
        synchronized (mLines) {
            return (int) mLines.stream().filter(line -> line.contains(text)).count();
        }
    }

    @Override
    public void close() throws InterruptedException {
        mProcess.destroy();
        mProcess.waitFor();
    }
}
